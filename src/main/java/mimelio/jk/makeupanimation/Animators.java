package mimelio.jk.makeupanimation;

import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;

public class Animators {

	// endless spin of the loading image around its centre, from one angle to the other
	public void LoopRotaAnimaotion(ImageView imageView, float from, float to) {
		RotateAnimation rotate = new RotateAnimation(from, to, Animation.RELATIVE_TO_SELF, 0.5f,
				Animation.RELATIVE_TO_SELF, 0.5f);
		rotate.setDuration(2000);
		rotate.setRepeatCount(Animation.INFINITE);
		rotate.setInterpolator(new LinearInterpolator());
		imageView.startAnimation(rotate);
	}

}
