/*
 * Overlays a full-size loading screen on a given container and spins three of its child views
 * until hidden. show does nothing while a screen is already shown. hide removes the screen from
 * whatever parent holds it and cancels the animation, after which show can build a new one.
 */
package com.cydara.view;

import android.graphics.LinearGradient;
import android.graphics.Shader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.Transformation;
import android.widget.TextView;

import com.cydara.tv.METV;
import com.cydara.tv.R;

public class StartLoadingView {
    private View loadingView;
    private LoadingAnimation animation;


    public void show(ViewGroup viewGroup) {
        // Guards against stacking a second overlay.
        if (loadingView == null) {
            loadingView = LayoutInflater.from(viewGroup.getContext())
                    .inflate(R.layout.layout_start_loading, null);
            View v_plane = loadingView.findViewById(R.id.v_plane);
            View v_left_eye = loadingView.findViewById(R.id.v_left_eye);
            View v_right_eye = loadingView.findViewById(R.id.v_right_eye);
            // In this mode the text is painted with a linear gradient between two fixed colors,
            // running from the origin to (360, 60) and repeating.
            if (METV.isToC()) {
                TextView textView = loadingView.findViewById(R.id.text);
                LinearGradient linearGradient = new LinearGradient(0, 0, 360, 60, 0xFFFEA42D, 0xFFFD4F24, Shader.TileMode.REPEAT);
                textView.getPaint().setShader(linearGradient);
            }
            viewGroup.addView(loadingView);
            // Layout params are set after addView because the view was inflated without a parent
            // and has none until the container assigns defaults.
            ViewGroup.LayoutParams params = loadingView.getLayoutParams();
            params.height = ViewGroup.LayoutParams.MATCH_PARENT;
            params.width = ViewGroup.LayoutParams.MATCH_PARENT;
            loadingView.setLayoutParams(params);

            // One animation instance drives all three views, though it is attached only to the
            // plane view.
            animation = new LoadingAnimation(v_plane, v_left_eye, v_right_eye);
            // The 500 ms cycle applies in this mode; otherwise one turn takes 2 s.
            if (METV.isToC())
                animation.setDuration(500);
            else
                animation.setDuration(2000);
            animation.setInterpolator(new LinearInterpolator());
            animation.setRepeatCount(Animation.INFINITE);
            v_plane.startAnimation(animation);
        }
    }

    public void hide() {
        if (loadingView != null) {
            ViewGroup rootView = (ViewGroup) loadingView.getParent();
            rootView.removeView(loadingView);
            loadingView = null;
            animation.cancel();
            animation = null;
        }
    }

    class LoadingAnimation extends Animation {
        private View[] views;

        public LoadingAnimation(View... v) {
            views = v;
        }

        @Override
        protected void applyTransformation(float interpolatedTime, Transformation t) {
            for (View v : views) {
                // Rotation sweeps 0 to 360 degrees per cycle, so at interpolated time 0.25 every
                // view is turned 90 degrees. It is set directly on the views rather than through
                // the transformation.
                v.setRotation(interpolatedTime * 360);
            }
        }
    }
}
