/*
 * Adapts Android's PopupMenu to IACPopupMenu. Each clicked platform MenuItem is turned into an
 * ACMenuItem with its id and title, then handed to the listener stored by
 * setOnMenuItemClickListener.
 */
package com.oblezo.android.pico.ui;

import android.content.Context;
import android.view.MenuItem;
import android.view.View;
import android.widget.PopupMenu;

/**
 *          PopupMenu for API 11 and above
 *
 */
public class ACPopupMenuV11 extends IACPopupMenu {

	private PopupMenu popupMenu = null;
	
	private ACOnMenuClickListener listener;
	
	protected ACPopupMenuV11(Context context, View anchor) {
		popupMenu = new PopupMenu(context, anchor);
		
		popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
			
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				// With no listener set, the click returns false and is reported as not handled.
				if(listener != null){
					ACMenuItem menuItem = new ACMenuItem(item.getItemId(), item.getTitle().toString());
					return listener.onMenuItemClick(menuItem);
				}
				
				return false;
			}
		});
	}
	
	
	@Override
	public void setOnMenuItemClickListener(ACOnMenuClickListener onMenuItemClickListener) {
		this.listener = onMenuItemClickListener;
	}
	
	
	@Override
	public void show() {
		if(popupMenu != null){
			popupMenu.show();
		}
	}
	

	@Override
	public void addMenu(int groupId, int itemId, int order, String title) {
		if(popupMenu != null){
			popupMenu.getMenu().add(groupId, itemId, order, title);
		}
	}
	
	
}
