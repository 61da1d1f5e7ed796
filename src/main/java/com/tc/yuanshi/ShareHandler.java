/*
 * Gives FavoriteHandler's storage the name "share".
 */
package com.tc.yuanshi;

import android.content.Context;

/**
 * The POIs shared per city: the favourites' table in its own database.
 */
public class ShareHandler extends FavoriteHandler {

	public ShareHandler(Context context) {
		super(context, "share");
	}
}
