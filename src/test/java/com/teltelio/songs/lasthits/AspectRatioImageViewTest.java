/*
 * Checks how AspectRatioImageView sizes itself from its drawable's intrinsic ratio under the
 * fixedDimension flags, optionally within a fraction of an ancestor's size, and falls back to
 * plain ImageView measuring when there is no ratio to keep. The helpers build a view from
 * attributes, give it a drawable of a known size, and compare the measured size as a single "WxH"
 * string.
 */
package com.teltelio.songs.lasthits;

import static org.junit.Assert.assertEquals;

import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {

	/**
	 * Ratios, when given, come as a width and height fraction of the ancestor with id playlist.
	 */
	private static AspectRatioImageView view(String flags, Drawable drawable, String... ratios) {
		org.robolectric.android.AttributeSetBuilder attrs = Robolectric.buildAttributeSet()
				.addAttribute(R.attr.fixedDimension, flags);
		if (ratios.length > 0) {
			attrs.addAttribute(R.attr.relativeTo, "@id/playlist")
					.addAttribute(R.attr.widthRatio, ratios[0])
					.addAttribute(R.attr.heightRatio, ratios[1]);
		}
		AspectRatioImageView view = new AspectRatioImageView(RuntimeEnvironment.getApplication(), attrs.build());
		view.setImageDrawable(drawable);
		return view;
	}

	/**
	 * A ShapeDrawable with a set intrinsic size gives the view an exact aspect ratio to keep.
	 */
	private static Drawable sized(int width, int height) {
		ShapeDrawable drawable = new ShapeDrawable();
		drawable.setIntrinsicWidth(width);
		drawable.setIntrinsicHeight(height);
		return drawable;
	}

	private static void assertMeasures(AspectRatioImageView view, int widthSpec, int heightSpec, int width, int height) {
		view.measure(widthSpec, heightSpec);
		assertEquals(width + "x" + height, view.getMeasuredWidth() + "x" + view.getMeasuredHeight());
	}

	/**
	 * An exact spec, so the view is told its size and not just a limit.
	 */
	private static int exactly(int size) {
		return MeasureSpec.makeMeasureSpec(size, MeasureSpec.EXACTLY);
	}

	/**
	 * Worked numbers: with width fixed at 480 and a 200x100 drawable, the height is 480/2 = 240.
	 * With height fixed at 300, the width is 600. With both flags, the space is 300x400 and the
	 * drawable is 100x200: fitting the width would need a height of 600, which is too tall, so the
	 * height 400 wins and the width becomes 200.
	 */
	@Test
	public void sizesFromTheDrawablesRatio() {
		// Width flag: the height follows the width.
		assertMeasures(view("width", sized(200, 100)), exactly(480), MeasureSpec.makeMeasureSpec(1000, MeasureSpec.AT_MOST), 480, 240);
		// Height flag: the width follows the height.
		assertMeasures(view("height", sized(200, 100)), MeasureSpec.makeMeasureSpec(1000, MeasureSpec.AT_MOST), exactly(300), 600, 300);
		// Both: the largest size with the drawable's ratio inside the space.
		assertMeasures(view("width|height", sized(100, 200)), exactly(300), exactly(400), 200, 400);
	}

	@Test
	public void referenceAncestorLimitsTheSpace() {
		FrameLayout frame = new FrameLayout(RuntimeEnvironment.getApplication());
		frame.setId(R.id.playlist);
		frame.setLayoutParams(new ViewGroup.LayoutParams(1000, 800));
		FrameLayout inner = new FrameLayout(RuntimeEnvironment.getApplication());
		frame.addView(inner);
		// The ancestor found by id is the outer frame, two levels up, with a layout size of
		// 1000x800. Halving both sides gives a 500x400 space, and a 2:1 drawable at width 500
		// needs only 250 of the 400 height.
		AspectRatioImageView view = view("width|height", sized(200, 100), "0.5", "0.5");
		inner.addView(view);
		// The space shrinks to 500x400 of the reference's 1000x800.
		assertMeasures(view, exactly(1000), exactly(1000), 500, 250);
	}

	@Test
	public void withoutAnIntrinsicSizeOrDrawableMeasuresAsImageView() {
		// A ColorDrawable has no intrinsic size, so the view keeps the exact 480x50 it was given.
		assertMeasures(view("width|height", new ColorDrawable()), exactly(480), exactly(50), 480, 50);
		// With no drawable at all, the width flag alone changes nothing.
		assertMeasures(view("width", null), exactly(480), exactly(50), 480, 50);
	}
}
