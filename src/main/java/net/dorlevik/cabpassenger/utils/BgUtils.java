package net.dorlevik.cabpassenger.utils;

import android.content.Context;
import android.widget.TextView;

import net.dorlevik.cabpassenger.R;

/** Marks one of a row of choices as chosen and the others as not. */
public class BgUtils {

	public static void UpdateBg(Context ctx, TextView selected, TextView... others) {
		selected.setBackgroundColor(ctx.getResources().getColor(R.color.cab_accent));
		selected.setTextColor(ctx.getResources().getColor(R.color.cab_text_on_accent));
		for (TextView other : others) {
			other.setBackgroundColor(ctx.getResources().getColor(R.color.cab_choice));
			other.setTextColor(ctx.getResources().getColor(R.color.cab_text));
		}
	}
}
