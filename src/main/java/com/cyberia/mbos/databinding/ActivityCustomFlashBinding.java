/*
 * Gives typed access to the fifteen required views of the custom flash screen layout. inflate
 * builds R.layout.activity_custom_flash, optionally adds the root to a parent and passes it to
 * bind; bind checks each view in a fixed order and builds the binding only when all are present,
 * otherwise it throws with the resource name of the first missing one. Because the fields are
 * final and set once by the private constructor, a binding cannot be pointed at another hierarchy;
 * a new one must be made.
 */
package com.cyberia.mbos.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;
import com.cyberia.mbos.R;
import com.cyberia.mbos.ui.BlockLoadingView;

public final class ActivityCustomFlashBinding implements ViewBinding {
    /**
     * Reachable only through getRoot; it is the object that was passed to bind, cast to
     * LinearLayout.
     */
    private final @NonNull LinearLayout rootView;

    public final @NonNull MaterialButton btnFlash;

    public final @NonNull MaterialButton btnFlashFailHelp;

    public final @NonNull MaterialButton btnFlashSelfCheck;

    public final @NonNull MaterialButton btnImportHex;

    public final @NonNull MaterialButton btnImportPy;

    public final @NonNull MaterialButton btnVerifyHex;

    /**
     * Each field's type is fixed by its assignment in bind, so a view of another class under this
     * id fails with a ClassCastException during binding, not at use.
     */
    public final @NonNull EditText etCode;

    /**
     * The three card fields use separate ids and are checked one by one, so any one of them
     * missing fails the whole bind.
     */
    public final @NonNull MaterialCardView gameBricks;

    public final @NonNull MaterialCardView gamePlane;

    public final @NonNull MaterialCardView gameSnake;

    public final @NonNull BlockLoadingView progressFlash;

    public final @NonNull MaterialToolbar toolbar;

    public final @NonNull TextView tvFlashCheck;

    public final @NonNull TextView tvMode;

    public final @NonNull TextView tvStatus;

    /**
     * The argument order must match the call in bind: swapping two parameters of the same type,
     * such as two of the six MaterialButtons, still compiles but puts views in the wrong fields.
     */
    private ActivityCustomFlashBinding(@NonNull LinearLayout rootView,
            @NonNull MaterialButton btnFlash, @NonNull MaterialButton btnFlashFailHelp,
            @NonNull MaterialButton btnFlashSelfCheck, @NonNull MaterialButton btnImportHex,
            @NonNull MaterialButton btnImportPy, @NonNull MaterialButton btnVerifyHex,
            @NonNull EditText etCode, @NonNull MaterialCardView gameBricks,
            @NonNull MaterialCardView gamePlane, @NonNull MaterialCardView gameSnake,
            @NonNull BlockLoadingView progressFlash, @NonNull MaterialToolbar toolbar,
            @NonNull TextView tvFlashCheck, @NonNull TextView tvMode, @NonNull TextView tvStatus) {
        this.rootView = rootView;
        this.btnFlash = btnFlash;
        this.btnFlashFailHelp = btnFlashFailHelp;
        this.btnFlashSelfCheck = btnFlashSelfCheck;
        this.btnImportHex = btnImportHex;
        this.btnImportPy = btnImportPy;
        this.btnVerifyHex = btnVerifyHex;
        this.etCode = etCode;
        this.gameBricks = gameBricks;
        this.gamePlane = gamePlane;
        this.gameSnake = gameSnake;
        this.progressFlash = progressFlash;
        this.toolbar = toolbar;
        this.tvFlashCheck = tvFlashCheck;
        this.tvMode = tvMode;
        this.tvStatus = tvStatus;
    }

    /**
     * Narrows the ViewBinding return type to LinearLayout, matching the cast in bind.
     */
    @Override
    public @NonNull LinearLayout getRoot() {
        return rootView;
    }

    public static @NonNull ActivityCustomFlashBinding inflate(@NonNull LayoutInflater inflater) {
        // Null parent and no attachment: the layout params of the XML root are dropped and the
        // caller must attach the returned root.
        return inflate(inflater, null, false);
    }

    public static @NonNull ActivityCustomFlashBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // Never attaches during inflation, so the layout root is what bind receives; the addView
        // below does the attaching, and attachToParent true needs a non-null parent.
        View root = inflater.inflate(R.layout.activity_custom_flash, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    /**
     * Accepts any hierarchy with a LinearLayout root whose descendants carry all fifteen ids.
     */
    public static @NonNull ActivityCustomFlashBinding bind(@NonNull View rootView) {
        // The body of this method is generated in a way you would not otherwise write.
        // This is done to optimize the compiled bytecode for size and performance.
        int id;
        // Each lookup sets id first and breaks out of this block on a miss, so the error path
        // below always sees the id that failed.
        missingId: {
            id = R.id.btnFlash;
            MaterialButton btnFlash = ViewBindings.findChildViewById(rootView, id);
            if (btnFlash == null) {
                break missingId;
            }

            id = R.id.btnFlashFailHelp;
            MaterialButton btnFlashFailHelp = ViewBindings.findChildViewById(rootView, id);
            if (btnFlashFailHelp == null) {
                break missingId;
            }

            id = R.id.btnFlashSelfCheck;
            MaterialButton btnFlashSelfCheck = ViewBindings.findChildViewById(rootView, id);
            if (btnFlashSelfCheck == null) {
                break missingId;
            }

            id = R.id.btnImportHex;
            MaterialButton btnImportHex = ViewBindings.findChildViewById(rootView, id);
            if (btnImportHex == null) {
                break missingId;
            }

            id = R.id.btnImportPy;
            MaterialButton btnImportPy = ViewBindings.findChildViewById(rootView, id);
            if (btnImportPy == null) {
                break missingId;
            }

            id = R.id.btnVerifyHex;
            MaterialButton btnVerifyHex = ViewBindings.findChildViewById(rootView, id);
            if (btnVerifyHex == null) {
                break missingId;
            }

            id = R.id.etCode;
            EditText etCode = ViewBindings.findChildViewById(rootView, id);
            if (etCode == null) {
                break missingId;
            }

            id = R.id.gameBricks;
            MaterialCardView gameBricks = ViewBindings.findChildViewById(rootView, id);
            if (gameBricks == null) {
                break missingId;
            }

            id = R.id.gamePlane;
            MaterialCardView gamePlane = ViewBindings.findChildViewById(rootView, id);
            if (gamePlane == null) {
                break missingId;
            }

            id = R.id.gameSnake;
            MaterialCardView gameSnake = ViewBindings.findChildViewById(rootView, id);
            if (gameSnake == null) {
                break missingId;
            }

            id = R.id.progressFlash;
            BlockLoadingView progressFlash = ViewBindings.findChildViewById(rootView, id);
            if (progressFlash == null) {
                break missingId;
            }

            // R.id.toolbar is also looked up by the other bindings, which is harmless because each
            // lookup searches only below the rootView it was given.
            id = R.id.toolbar;
            MaterialToolbar toolbar = ViewBindings.findChildViewById(rootView, id);
            if (toolbar == null) {
                break missingId;
            }

            id = R.id.tvFlashCheck;
            TextView tvFlashCheck = ViewBindings.findChildViewById(rootView, id);
            if (tvFlashCheck == null) {
                break missingId;
            }

            id = R.id.tvMode;
            TextView tvMode = ViewBindings.findChildViewById(rootView, id);
            if (tvMode == null) {
                break missingId;
            }

            id = R.id.tvStatus;
            TextView tvStatus = ViewBindings.findChildViewById(rootView, id);
            if (tvStatus == null) {
                break missingId;
            }

            // Throws a ClassCastException if the root is not a LinearLayout; it is reached only
            // when all fifteen lookups succeeded.
            return new ActivityCustomFlashBinding((LinearLayout) rootView, btnFlash,
                    btnFlashFailHelp, btnFlashSelfCheck, btnImportHex, btnImportPy, btnVerifyHex,
                    etCode, gameBricks, gamePlane, gameSnake, progressFlash, toolbar, tvFlashCheck,
                    tvMode, tvStatus);
        }
        // For example, if btnImportPy alone is missing, the first four lookups pass, id equals
        // R.id.btnImportPy at the break, and the NullPointerException message ends with its
        // package:type/entry name.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
