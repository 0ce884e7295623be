/*
 * Holds typed references to the views of the about screen layout, so callers need no findViewById
 * calls or casts. An instance comes from inflate, which inflates R.layout.activity_about,
 * optionally adds the root to a parent and passes it on to bind, or from bind called directly on a
 * hierarchy that is already inflated. bind looks up twenty-one required child views in a fixed
 * order and throws as soon as one is absent, so a binding that was built holds only non-null
 * views. The root and every field are final and set once by the private constructor, so a binding
 * stays tied to the hierarchy it was built from.
 */
package com.cyberia.mbos.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.progressindicator.CircularProgressIndicator;
import com.cyberia.mbos.R;
import com.cyberia.mbos.ui.UpdateChannelPicker;

public final class ActivityAboutBinding implements ViewBinding {
    /**
     * Kept private and reachable only through getRoot; it is the same object that was passed to
     * bind, cast to LinearLayout.
     */
    private final @NonNull LinearLayout rootView;

    /**
     * Each public field holds the view that bind found under the R.id of the same name; its
     * non-null guarantee comes from the checks in bind, not from the annotation alone.
     */
    public final @NonNull MaterialButton btnChannelExplainer;

    public final @NonNull MaterialButton btnCheckUpdate;

    public final @NonNull MaterialButton btnClearLog;

    public final @NonNull MaterialButton btnCopyVersion;

    public final @NonNull MaterialButton btnDependencies;

    public final @NonNull MaterialButton btnDev;

    public final @NonNull MaterialButton btnDiagnostic;

    public final @NonNull MaterialButton btnFeedbackTemplate;

    public final @NonNull MaterialButton btnLicense;

    public final @NonNull MaterialButton btnSendLog;

    public final @NonNull MaterialButton btnSettings;

    public final @NonNull MaterialButton btnShareLog;

    public final @NonNull MaterialButton btnUpdateRetry;

    public final @NonNull MaterialButton btnViewLog;

    public final @NonNull MaterialButton btnVisitPage;

    /**
     * Like every field, its type is fixed by the assignment in bind: findChildViewById returns a
     * generic type, so a view of another class under this id fails with a ClassCastException
     * inside bind, not later at use.
     */
    public final @NonNull UpdateChannelPicker channelPicker;

    public final @NonNull CircularProgressIndicator pbCheckUpdate;

    public final @NonNull MaterialToolbar toolbar;

    public final @NonNull TextView tvLogStatus;

    public final @NonNull TextView tvUpdateStatus;

    public final @NonNull TextView tvVersion;

    /**
     * Only bind calls this, and only after all lookups succeed, so no instance can hold a missing
     * view; the constructor just stores its arguments.
     */
    private ActivityAboutBinding(@NonNull LinearLayout rootView,
            @NonNull MaterialButton btnChannelExplainer, @NonNull MaterialButton btnCheckUpdate,
            @NonNull MaterialButton btnClearLog, @NonNull MaterialButton btnCopyVersion,
            @NonNull MaterialButton btnDependencies, @NonNull MaterialButton btnDev,
            @NonNull MaterialButton btnDiagnostic, @NonNull MaterialButton btnFeedbackTemplate,
            @NonNull MaterialButton btnLicense, @NonNull MaterialButton btnSendLog,
            @NonNull MaterialButton btnSettings, @NonNull MaterialButton btnShareLog,
            @NonNull MaterialButton btnUpdateRetry, @NonNull MaterialButton btnViewLog,
            @NonNull MaterialButton btnVisitPage, @NonNull UpdateChannelPicker channelPicker,
            @NonNull CircularProgressIndicator pbCheckUpdate, @NonNull MaterialToolbar toolbar,
            @NonNull TextView tvLogStatus, @NonNull TextView tvUpdateStatus,
            @NonNull TextView tvVersion) {
        this.rootView = rootView;
        this.btnChannelExplainer = btnChannelExplainer;
        this.btnCheckUpdate = btnCheckUpdate;
        this.btnClearLog = btnClearLog;
        this.btnCopyVersion = btnCopyVersion;
        this.btnDependencies = btnDependencies;
        this.btnDev = btnDev;
        this.btnDiagnostic = btnDiagnostic;
        this.btnFeedbackTemplate = btnFeedbackTemplate;
        this.btnLicense = btnLicense;
        this.btnSendLog = btnSendLog;
        this.btnSettings = btnSettings;
        this.btnShareLog = btnShareLog;
        this.btnUpdateRetry = btnUpdateRetry;
        this.btnViewLog = btnViewLog;
        this.btnVisitPage = btnVisitPage;
        this.channelPicker = channelPicker;
        this.pbCheckUpdate = pbCheckUpdate;
        this.toolbar = toolbar;
        this.tvLogStatus = tvLogStatus;
        this.tvUpdateStatus = tvUpdateStatus;
        this.tvVersion = tvVersion;
    }

    /**
     * Narrows the ViewBinding return type to LinearLayout, the type bind casts the root to, so
     * callers get the concrete type without a cast.
     */
    @Override
    public @NonNull LinearLayout getRoot() {
        return rootView;
    }

    /**
     * Passes a null parent and no attachment, so the layout params declared on the XML root are
     * dropped and the returned root is detached; the caller must add it to a hierarchy.
     */
    public static @NonNull ActivityAboutBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    public static @NonNull ActivityAboutBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // The inflater is always told not to attach, even when a parent is given: the parent only
        // supplies the root's layout params, and attachment is done by the addView below, so the
        // inflated layout root, not the parent, reaches bind.
        View root = inflater.inflate(R.layout.activity_about, parent, false);
        if (attachToParent) {
            // Precondition: attachToParent true needs a non-null parent, because addView is called
            // on it directly.
            parent.addView(root);
        }
        return bind(root);
    }

    /**
     * Works on any hierarchy whose root is a LinearLayout and whose descendants carry all
     * twenty-one ids, not only on one built by inflate.
     */
    public static @NonNull ActivityAboutBinding bind(@NonNull View rootView) {
        // The body of this method is generated in a way you would not otherwise write.
        // This is done to optimize the compiled bytecode for size and performance.
        int id;
        // Every failed lookup breaks out of this labeled block to the shared error path below,
        // with id still holding the id that failed; only reaching the return inside the block
        // skips that path.
        missingId: {
            // id is set before each lookup rather than after it, so that when a break happens it
            // names exactly the view that was not found.
            id = R.id.btnChannelExplainer;
            // Lookups run in declaration order and stop at the first miss: if btnChannelExplainer
            // exists but btnCheckUpdate does not, the second check breaks and id equals
            // R.id.btnCheckUpdate, whatever else is missing.
            MaterialButton btnChannelExplainer = ViewBindings.findChildViewById(rootView, id);
            if (btnChannelExplainer == null) {
                break missingId;
            }

            id = R.id.btnCheckUpdate;
            MaterialButton btnCheckUpdate = ViewBindings.findChildViewById(rootView, id);
            if (btnCheckUpdate == null) {
                break missingId;
            }

            id = R.id.btnClearLog;
            MaterialButton btnClearLog = ViewBindings.findChildViewById(rootView, id);
            if (btnClearLog == null) {
                break missingId;
            }

            id = R.id.btnCopyVersion;
            MaterialButton btnCopyVersion = ViewBindings.findChildViewById(rootView, id);
            if (btnCopyVersion == null) {
                break missingId;
            }

            id = R.id.btnDependencies;
            MaterialButton btnDependencies = ViewBindings.findChildViewById(rootView, id);
            if (btnDependencies == null) {
                break missingId;
            }

            id = R.id.btnDev;
            MaterialButton btnDev = ViewBindings.findChildViewById(rootView, id);
            if (btnDev == null) {
                break missingId;
            }

            id = R.id.btnDiagnostic;
            MaterialButton btnDiagnostic = ViewBindings.findChildViewById(rootView, id);
            if (btnDiagnostic == null) {
                break missingId;
            }

            id = R.id.btnFeedbackTemplate;
            MaterialButton btnFeedbackTemplate = ViewBindings.findChildViewById(rootView, id);
            if (btnFeedbackTemplate == null) {
                break missingId;
            }

            id = R.id.btnLicense;
            MaterialButton btnLicense = ViewBindings.findChildViewById(rootView, id);
            if (btnLicense == null) {
                break missingId;
            }

            id = R.id.btnSendLog;
            MaterialButton btnSendLog = ViewBindings.findChildViewById(rootView, id);
            if (btnSendLog == null) {
                break missingId;
            }

            id = R.id.btnSettings;
            MaterialButton btnSettings = ViewBindings.findChildViewById(rootView, id);
            if (btnSettings == null) {
                break missingId;
            }

            id = R.id.btnShareLog;
            MaterialButton btnShareLog = ViewBindings.findChildViewById(rootView, id);
            if (btnShareLog == null) {
                break missingId;
            }

            id = R.id.btnUpdateRetry;
            MaterialButton btnUpdateRetry = ViewBindings.findChildViewById(rootView, id);
            if (btnUpdateRetry == null) {
                break missingId;
            }

            id = R.id.btnViewLog;
            MaterialButton btnViewLog = ViewBindings.findChildViewById(rootView, id);
            if (btnViewLog == null) {
                break missingId;
            }

            id = R.id.btnVisitPage;
            MaterialButton btnVisitPage = ViewBindings.findChildViewById(rootView, id);
            if (btnVisitPage == null) {
                break missingId;
            }

            id = R.id.channelPicker;
            UpdateChannelPicker channelPicker = ViewBindings.findChildViewById(rootView, id);
            if (channelPicker == null) {
                break missingId;
            }

            id = R.id.pbCheckUpdate;
            CircularProgressIndicator pbCheckUpdate = ViewBindings.findChildViewById(rootView, id);
            if (pbCheckUpdate == null) {
                break missingId;
            }

            id = R.id.toolbar;
            MaterialToolbar toolbar = ViewBindings.findChildViewById(rootView, id);
            if (toolbar == null) {
                break missingId;
            }

            id = R.id.tvLogStatus;
            TextView tvLogStatus = ViewBindings.findChildViewById(rootView, id);
            if (tvLogStatus == null) {
                break missingId;
            }

            id = R.id.tvUpdateStatus;
            TextView tvUpdateStatus = ViewBindings.findChildViewById(rootView, id);
            if (tvUpdateStatus == null) {
                break missingId;
            }

            id = R.id.tvVersion;
            TextView tvVersion = ViewBindings.findChildViewById(rootView, id);
            if (tvVersion == null) {
                break missingId;
            }

            // The cast throws a ClassCastException if the layout root is not a LinearLayout; it
            // runs only after all twenty-one views were found.
            return new ActivityAboutBinding((LinearLayout) rootView, btnChannelExplainer,
                    btnCheckUpdate, btnClearLog, btnCopyVersion, btnDependencies, btnDev,
                    btnDiagnostic, btnFeedbackTemplate, btnLicense, btnSendLog, btnSettings,
                    btnShareLog, btnUpdateRetry, btnViewLog, btnVisitPage, channelPicker,
                    pbCheckUpdate, toolbar, tvLogStatus, tvUpdateStatus, tvVersion);
        }
        // getResourceName turns the numeric id into its package:type/entry name for the message;
        // for example, if only tvVersion is absent, all earlier checks pass, id is R.id.tvVersion
        // at the break, and the NullPointerException message ends with that name.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
