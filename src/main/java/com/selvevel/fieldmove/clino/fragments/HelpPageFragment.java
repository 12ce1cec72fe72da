/*
 * Builds one help page from three parallel resource arrays, indexed by a page number passed in the
 * fragment arguments. helpPage creates the fragment with that argument. onCreate reads the title,
 * text and image for the page, and onCreateView fills the layout, handling the page at index
 * PAGE_9 differently from the rest.
 */
package com.selvevel.fieldmove.clino.fragments;

import android.content.res.Resources;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.selvevel.fieldmove.clino.R;

/**
 * Simple fragment to create and hold each of the help pages.
 * 
 *
 */
public class HelpPageFragment extends Fragment
{
	/**
	 * The index is zero-based, so the value 8 picks the ninth entry of each help array.
	 */
	private static final int PAGE_9 = 8;
	private static final String PAGE_NUMBER = "page_number";
	private int m_pageNumber = 0;
	private String m_title;
	private String m_text;
	private int m_imageResource;
	
	public static Fragment helpPage(int pageNumber)
	{
		Fragment f = new HelpPageFragment();
		
		Bundle args = new Bundle();
		args.putInt(PAGE_NUMBER, pageNumber);
		f.setArguments(args);
		return f;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceBundle)
	{
		super.onCreate(savedInstanceBundle);
		
		Bundle args = getArguments();
		// Without the page number the fragment cannot pick its entries, so creation fails at once
		// instead of showing an empty page.
		if (args == null || !args.containsKey(PAGE_NUMBER))
		{
			throw new IllegalArgumentException("HelpPageFragment must be provided with a bundle containing the page number under the key: " + PAGE_NUMBER);
		}
		m_pageNumber = args.getInt(PAGE_NUMBER);

		Resources res = getResources();
		String[] titles = res.getStringArray(R.array.help_titles);
		String[] text = res.getStringArray(R.array.help_text);
		TypedArray images = res.obtainTypedArray(R.array.help_images);
		
		// A page number beyond the length of either string array throws an
		// ArrayIndexOutOfBoundsException here.
		m_title = titles[m_pageNumber];
		m_text = text[m_pageNumber];
		// If the entry at this index is not a resource, the app logo is shown instead; the
		// TypedArray is recycled right after because only the id is kept.
		m_imageResource = images.getResourceId(m_pageNumber, R.drawable.mv_logo);
		
		images.recycle();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedState)
	{
		View view = inflater.inflate(R.layout.help__page_fragment, container, false);
		
		ImageView image = view.findViewById(R.id.help_image);
		image.setImageResource(m_imageResource);
		TextView title = view.findViewById(R.id.help_title);
		TextView content = view.findViewById(R.id.help_text);
		
		if (m_pageNumber != PAGE_9)
		{
			// An empty title or text hides its view instead of leaving a blank gap; the title is
			// parsed as HTML and the body is set as plain text.
			if (TextUtils.isEmpty(m_title))
			{
				title.setVisibility(View.GONE);
			}
			else
			{
				title.setVisibility(View.VISIBLE);
				title.setGravity(Gravity.START);
				title.setText(Html.fromHtml(m_title));
			}

			if (TextUtils.isEmpty(m_text))
			{
				content.setVisibility(View.GONE);
			}
			else
			{
				content.setVisibility(View.VISIBLE);
				content.setText(m_text);
			}
		}
		else
		// Last page: centred title with clickable links and no body text
		{
			title.setGravity(Gravity.CENTER_HORIZONTAL);
			title.setVisibility(View.VISIBLE);
			title.setText(Html.fromHtml(m_title));
			title.setMovementMethod(LinkMovementMethod.getInstance());
			
			content.setVisibility(View.GONE);
		}
		
		return view;
	}
}
