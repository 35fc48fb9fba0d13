/*
 * Tints its drawable from a tintList attribute: the attribute is resolved to a ColorStateList when
 * the view is created from XML, and the colour for the current drawable state is applied as a
 * colour filter, then applied again whenever the state changes if the list is stateful.
 */
package net.mivorio.dev715649.app1003173;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.support.v7.content.res.AppCompatResources;
import android.support.v7.widget.TintTypedArray;
import android.util.AttributeSet;
import android.widget.ImageView;

public class TintableImageView extends ImageView {
    private ColorStateList tintList;
    /**
     * SRC_IN keeps the drawable's alpha shape and replaces its colour.
     */
    private PorterDuff.Mode tintMode = PorterDuff.Mode.SRC_IN;

    public TintableImageView(Context context, AttributeSet attrs) {
        super(context, attrs);

        initTint(context, attrs, 0);
    }

    public TintableImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        initTint(context, attrs, defStyleAttr);
    }

    private void initTint(Context context, AttributeSet attrs, int defStyleAttr) {
        if (context != null) {
            // A missing resource leaves the view untinted rather than failing inflation.
            try {
                TintTypedArray array = TintTypedArray.obtainStyledAttributes(context, attrs, R.styleable.TintableImageView, defStyleAttr, 0);

                // This color list is for drawable states
                int tintList = array.getResourceId(R.styleable.TintableImageView_tintList, 0);

                // A resource reference is loaded through AppCompatResources; otherwise an inline
                // colour is read directly, leaving tintList null if the attribute is absent.
                if (tintList != 0) {
                    this.tintList = AppCompatResources.getColorStateList(context, tintList);
                } else {
                    this.tintList = array.getColorStateList(R.styleable.TintableImageView_tintList);
                }

                array.recycle();
                applyTint();
            } catch (Resources.NotFoundException ignored) {
            }
        }
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        // A non-stateful list gives one colour for every state, so applying it again is only
        // needed when the list is stateful.
        if (tintList != null && tintList.isStateful()) {
            applyTint();
        }
    }

    private void applyTint() {
        if (tintList != null) {
            // A state that matches no entry falls back to 0, fully transparent, which with SRC_IN
            // makes the drawable invisible.
            setColorFilter(tintList.getColorForState(getDrawableState(), 0), tintMode);
        }
    }
}
