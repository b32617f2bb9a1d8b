package com.oblezo.android.pico.fragments;

import android.util.SparseArray;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import com.oblezo.mvutil.Log;

public abstract class SmartFragmentStatePagerAdapter extends
		FragmentStatePagerAdapter {

	private static final String TAG = "SmartFragmen";

	// Sparse array to keep track of registered fragments in memory
	public SparseArray<Fragment> registeredFragments = new SparseArray<Fragment>();

	// Constructor
	public SmartFragmentStatePagerAdapter(FragmentManager fragmentManager) {
		super(fragmentManager);
	}

	// Register the fragment when the item is instantiated
	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		Log.d(TAG, "instantiateItem: " + position);
		// The superclass may return a fragment that already exists, so whatever it returns is the
		// one registered.
		Fragment fragment = (Fragment) super.instantiateItem(container,
				position);
		registeredFragments.put(position, fragment);
		return fragment;
	}

	// Unregister when the item is inactive
	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		Log.d(TAG, "destroyItem: " + position);
		// The entry is removed before the superclass detaches the fragment, so the array never
		// holds a destroyed item.
		registeredFragments.remove(position);
		super.destroyItem(container, position, object);
	}

	// Returns the fragment for the position (if instantiated)
	public Fragment getRegisteredFragment(int position) {
		return registeredFragments.get(position);
	}

}
