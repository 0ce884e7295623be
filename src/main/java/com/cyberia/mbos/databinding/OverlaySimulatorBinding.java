/*
 * Wraps the views of the overlay_simulator layout in one object so callers reach them through
 * typed fields instead of repeated lookups. Callers either call inflate, which builds the layout
 * and can add it to a parent, or hand an existing view tree to bind. Both paths end in bind, which
 * finds all 28 child views by resource ID and passes them to the private constructor. If any view
 * is missing, bind throws instead of returning, so a returned binding always holds every field
 * set. The fields are final and set once, so the binding reflects the tree it was built from and
 * does not follow later changes to that tree.
 */
package com.cyberia.mbos.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageButton;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.cyberia.mbos.R;
import com.cyberia.mbos.ui.SimulatorLedView;

/**
 * Holds the root view and each child view with an ID that the layout declares. Instances come only
 * from bind, because the constructor is private.
 */
public final class OverlaySimulatorBinding implements ViewBinding {
    /**
     * Kept private and exposed through getRoot, so callers get the layout root without a public
     * field for it.
     */
    @NonNull
    private final LinearLayout rootView;

    @NonNull
    public final MaterialButton btnSimA;

    /**
     * Typed as AppCompatImageView, not as a button class, so the view under this ID must be that
     * class or a subclass. A view of another class fails with ClassCastException when bind assigns
     * the lookup result.
     */
    @NonNull
    public final AppCompatImageView btnSimAttitudeArrow;

    @NonNull
    public final MaterialButton btnSimAttitudeAuto;

    @NonNull
    public final MaterialButton btnSimB;

    @NonNull
    public final AppCompatImageButton btnSimClose;

    @NonNull
    public final AppCompatImageButton btnSimCollapse;

    @NonNull
    public final MaterialButton btnSimDisconnect;

    @NonNull
    public final MaterialButton btnSimDown;

    @NonNull
    public final MaterialButton btnSimLeft;

    @NonNull
    public final MaterialButton btnSimPeriodic;

    @NonNull
    public final MaterialButton btnSimRight;

    @NonNull
    public final MaterialButton btnSimShake;

    @NonNull
    public final MaterialButton btnSimUp;

    /**
     * An app-specific view type. The generic lookup in bind is checked against this class at the
     * assignment, so the layout must use SimulatorLedView or a subclass for this ID.
     */
    @NonNull
    public final SimulatorLedView ledPreview;

    @NonNull
    public final SeekBar seekSimC;

    @NonNull
    public final SeekBar seekSimX;

    @NonNull
    public final SeekBar seekSimY;

    @NonNull
    public final SeekBar seekSimZ;

    @NonNull
    public final LinearLayout simAttitudeHeader;

    @NonNull
    public final LinearLayout simAttitudePanel;

    @NonNull
    public final LinearLayout simHeader;

    @NonNull
    public final TextView tvSimAttitudeState;

    @NonNull
    public final TextView tvSimCVal;

    @NonNull
    public final TextView tvSimSensors;

    @NonNull
    public final TextView tvSimStatus;

    @NonNull
    public final TextView tvSimXVal;

    @NonNull
    public final TextView tvSimYVal;

    @NonNull
    public final TextView tvSimZVal;

    /**
     * Only takes views that bind has already found and type-checked. It does no lookups and no
     * null checks of its own.
     */
    private OverlaySimulatorBinding(@NonNull LinearLayout rootView, @NonNull MaterialButton btnSimA,
            @NonNull AppCompatImageView btnSimAttitudeArrow, @NonNull MaterialButton btnSimAttitudeAuto,
            @NonNull MaterialButton btnSimB, @NonNull AppCompatImageButton btnSimClose,
            @NonNull AppCompatImageButton btnSimCollapse, @NonNull MaterialButton btnSimDisconnect,
            @NonNull MaterialButton btnSimDown, @NonNull MaterialButton btnSimLeft,
            @NonNull MaterialButton btnSimPeriodic, @NonNull MaterialButton btnSimRight,
            @NonNull MaterialButton btnSimShake, @NonNull MaterialButton btnSimUp,
            @NonNull SimulatorLedView ledPreview, @NonNull SeekBar seekSimC, @NonNull SeekBar seekSimX,
            @NonNull SeekBar seekSimY, @NonNull SeekBar seekSimZ, @NonNull LinearLayout simAttitudeHeader,
            @NonNull LinearLayout simAttitudePanel, @NonNull LinearLayout simHeader,
            @NonNull TextView tvSimAttitudeState, @NonNull TextView tvSimCVal, @NonNull TextView tvSimSensors,
            @NonNull TextView tvSimStatus, @NonNull TextView tvSimXVal, @NonNull TextView tvSimYVal,
            @NonNull TextView tvSimZVal) {
        this.rootView = rootView;
        this.btnSimA = btnSimA;
        this.btnSimAttitudeArrow = btnSimAttitudeArrow;
        this.btnSimAttitudeAuto = btnSimAttitudeAuto;
        this.btnSimB = btnSimB;
        this.btnSimClose = btnSimClose;
        this.btnSimCollapse = btnSimCollapse;
        this.btnSimDisconnect = btnSimDisconnect;
        this.btnSimDown = btnSimDown;
        this.btnSimLeft = btnSimLeft;
        this.btnSimPeriodic = btnSimPeriodic;
        this.btnSimRight = btnSimRight;
        this.btnSimShake = btnSimShake;
        this.btnSimUp = btnSimUp;
        this.ledPreview = ledPreview;
        this.seekSimC = seekSimC;
        this.seekSimX = seekSimX;
        this.seekSimY = seekSimY;
        this.seekSimZ = seekSimZ;
        this.simAttitudeHeader = simAttitudeHeader;
        this.simAttitudePanel = simAttitudePanel;
        this.simHeader = simHeader;
        this.tvSimAttitudeState = tvSimAttitudeState;
        this.tvSimCVal = tvSimCVal;
        this.tvSimSensors = tvSimSensors;
        this.tvSimStatus = tvSimStatus;
        this.tvSimXVal = tvSimXVal;
        this.tvSimYVal = tvSimYVal;
        this.tvSimZVal = tvSimZVal;
    }

    /**
     * Returns the same LinearLayout that bind cast from its argument, so callers get the exact
     * view that was passed in or inflated.
     */
    @Override
    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    /**
     * Passes a null parent and false, so the root's layout_* attributes get no parent to resolve
     * against. The caller must add getRoot() to a container and supply layout parameters there.
     */
    @NonNull
    public static OverlaySimulatorBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    /**
     * When attachToParent is true, parent must be non-null, because parent.addView is called on it
     * directly. A null parent with attachToParent true throws NullPointerException.
     */
    @NonNull
    public static OverlaySimulatorBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // Always inflates with attach set to false, even when the caller asked to attach.
        // Inflating with true would return the parent instead of the layout root, and bind needs
        // the root. Passing parent still lets the inflater build layout parameters for that
        // container.
        View root = inflater.inflate(R.layout.overlay_simulator, parent, false);
        if (attachToParent) {
            // Adding the view here, after inflation, means the result is the same whether or not
            // it is attached: root stays the inflated layout.
            parent.addView(root);
        }
        return bind(root);
    }

    /**
     * Can also be used on a view tree that was inflated elsewhere. That tree must contain every ID
     * below and have a LinearLayout root, or the call throws.
     */
    @NonNull
    public static OverlaySimulatorBinding bind(@NonNull View rootView) {
        // Holds the ID being looked up at each step, so after a break it still names the view that
        // was not found, for the message below.
        int id;
        // The labeled block works like a goto. Any break skips the return at the end of the block
        // and falls through to the throw, so the method never returns a partly filled binding.
        missingId: {
            // Lookups run in a fixed order and stop at the first failure. If both btnSimB and
            // tvSimZVal were missing, only btnSimB would be reported, because it is checked first.
            id = R.id.btnSimA;
            // Searches the views under rootView for the ID and returns null when none matches. The
            // assignment then checks that the match is a MaterialButton.
            MaterialButton btnSimA = ViewBindings.findChildViewById(rootView, id);
            if (btnSimA == null) {
                break missingId;
            }

            id = R.id.btnSimAttitudeArrow;
            AppCompatImageView btnSimAttitudeArrow = ViewBindings.findChildViewById(rootView, id);
            if (btnSimAttitudeArrow == null) {
                break missingId;
            }

            id = R.id.btnSimAttitudeAuto;
            MaterialButton btnSimAttitudeAuto = ViewBindings.findChildViewById(rootView, id);
            if (btnSimAttitudeAuto == null) {
                break missingId;
            }

            id = R.id.btnSimB;
            MaterialButton btnSimB = ViewBindings.findChildViewById(rootView, id);
            if (btnSimB == null) {
                break missingId;
            }

            id = R.id.btnSimClose;
            AppCompatImageButton btnSimClose = ViewBindings.findChildViewById(rootView, id);
            if (btnSimClose == null) {
                break missingId;
            }

            id = R.id.btnSimCollapse;
            AppCompatImageButton btnSimCollapse = ViewBindings.findChildViewById(rootView, id);
            if (btnSimCollapse == null) {
                break missingId;
            }

            id = R.id.btnSimDisconnect;
            MaterialButton btnSimDisconnect = ViewBindings.findChildViewById(rootView, id);
            if (btnSimDisconnect == null) {
                break missingId;
            }

            id = R.id.btnSimDown;
            MaterialButton btnSimDown = ViewBindings.findChildViewById(rootView, id);
            if (btnSimDown == null) {
                break missingId;
            }

            id = R.id.btnSimLeft;
            MaterialButton btnSimLeft = ViewBindings.findChildViewById(rootView, id);
            if (btnSimLeft == null) {
                break missingId;
            }

            id = R.id.btnSimPeriodic;
            MaterialButton btnSimPeriodic = ViewBindings.findChildViewById(rootView, id);
            if (btnSimPeriodic == null) {
                break missingId;
            }

            id = R.id.btnSimRight;
            MaterialButton btnSimRight = ViewBindings.findChildViewById(rootView, id);
            if (btnSimRight == null) {
                break missingId;
            }

            id = R.id.btnSimShake;
            MaterialButton btnSimShake = ViewBindings.findChildViewById(rootView, id);
            if (btnSimShake == null) {
                break missingId;
            }

            id = R.id.btnSimUp;
            MaterialButton btnSimUp = ViewBindings.findChildViewById(rootView, id);
            if (btnSimUp == null) {
                break missingId;
            }

            // Same check as the other lookups. A SimulatorLedView missing from the layout ends the
            // search here with this ID reported.
            id = R.id.ledPreview;
            SimulatorLedView ledPreview = ViewBindings.findChildViewById(rootView, id);
            if (ledPreview == null) {
                break missingId;
            }

            // The four SeekBars are looked up one at a time. Each one's absence is reported on its
            // own ID, not as a group.
            id = R.id.seekSimC;
            SeekBar seekSimC = ViewBindings.findChildViewById(rootView, id);
            if (seekSimC == null) {
                break missingId;
            }

            id = R.id.seekSimX;
            SeekBar seekSimX = ViewBindings.findChildViewById(rootView, id);
            if (seekSimX == null) {
                break missingId;
            }

            id = R.id.seekSimY;
            SeekBar seekSimY = ViewBindings.findChildViewById(rootView, id);
            if (seekSimY == null) {
                break missingId;
            }

            id = R.id.seekSimZ;
            SeekBar seekSimZ = ViewBindings.findChildViewById(rootView, id);
            if (seekSimZ == null) {
                break missingId;
            }

            // These headers and the panel are looked up only as LinearLayouts, so replacing one
            // with another ViewGroup type in the layout breaks bind with ClassCastException.
            id = R.id.simAttitudeHeader;
            LinearLayout simAttitudeHeader = ViewBindings.findChildViewById(rootView, id);
            if (simAttitudeHeader == null) {
                break missingId;
            }

            id = R.id.simAttitudePanel;
            LinearLayout simAttitudePanel = ViewBindings.findChildViewById(rootView, id);
            if (simAttitudePanel == null) {
                break missingId;
            }

            id = R.id.simHeader;
            LinearLayout simHeader = ViewBindings.findChildViewById(rootView, id);
            if (simHeader == null) {
                break missingId;
            }

            id = R.id.tvSimAttitudeState;
            TextView tvSimAttitudeState = ViewBindings.findChildViewById(rootView, id);
            if (tvSimAttitudeState == null) {
                break missingId;
            }

            id = R.id.tvSimCVal;
            TextView tvSimCVal = ViewBindings.findChildViewById(rootView, id);
            if (tvSimCVal == null) {
                break missingId;
            }

            id = R.id.tvSimSensors;
            TextView tvSimSensors = ViewBindings.findChildViewById(rootView, id);
            if (tvSimSensors == null) {
                break missingId;
            }

            id = R.id.tvSimStatus;
            TextView tvSimStatus = ViewBindings.findChildViewById(rootView, id);
            if (tvSimStatus == null) {
                break missingId;
            }

            id = R.id.tvSimXVal;
            TextView tvSimXVal = ViewBindings.findChildViewById(rootView, id);
            if (tvSimXVal == null) {
                break missingId;
            }

            id = R.id.tvSimYVal;
            TextView tvSimYVal = ViewBindings.findChildViewById(rootView, id);
            if (tvSimYVal == null) {
                break missingId;
            }

            // Last lookup. Reaching the return below means all 28 IDs resolved to views of the
            // declared types.
            id = R.id.tvSimZVal;
            TextView tvSimZVal = ViewBindings.findChildViewById(rootView, id);
            if (tvSimZVal == null) {
                break missingId;
            }

            // The cast of rootView happens only after every child is found, so a non-LinearLayout
            // root with all children present fails here with ClassCastException, not with the
            // missing-view message.
            return new OverlaySimulatorBinding((LinearLayout) rootView, btnSimA, btnSimAttitudeArrow,
                    btnSimAttitudeAuto, btnSimB, btnSimClose, btnSimCollapse, btnSimDisconnect,
                    btnSimDown, btnSimLeft, btnSimPeriodic, btnSimRight, btnSimShake, btnSimUp,
                    ledPreview, seekSimC, seekSimX, seekSimY, seekSimZ, simAttitudeHeader,
                    simAttitudePanel, simHeader, tvSimAttitudeState, tvSimCVal, tvSimSensors,
                    tvSimStatus, tvSimXVal, tvSimYVal, tvSimZVal);
        }
        // Turns the numeric ID into its resource name for the message. For example, a layout
        // lacking btnSimA yields "Missing required view with ID: com.cyberia.mbos:id/btnSimA".
        String missingId = rootView.getResources().getResourceName(id);
        // Reported as NullPointerException, which matches the null the lookup returned. Callers
        // cannot tell this case apart from other null failures by exception type alone, only by
        // the message.
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
