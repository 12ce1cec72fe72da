package com.selvevel.fieldmove.clino.activities;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.selvevel.fieldmove.clino.R;
import com.selvevel.fieldmove.clino.fragments.HelpPageFragment;
import com.selvevel.widget.BreadcrumbView;

/**
 * Pages through the help pages. The breadcrumb shows the current page, and its close button ends
 * the activity.
 */
public class HelpActivity extends FragmentActivity
{
	private ViewPager m_pager;
	private BreadcrumbView m_breadcrumb;

	@Override
	protected void onCreate( 
			Bundle savedInstanceState )
	{
		super.onCreate( savedInstanceState );
		setContentView( R.layout.help__activity );

		// One page per help title; the text and image arrays follow the same order.
		final int pageCount = getResources().getStringArray( R.array.help_titles ).length;

		m_breadcrumb = findViewById( R.id.help_breadcrumb );
		m_breadcrumb.setCount( pageCount );
		m_breadcrumb.setOnClickListener( new View.OnClickListener()
		{
			@Override
			public void onClick( 
					View v )
			{
				finish();
			}
		});

		m_pager = findViewById( R.id.help_pager );
		m_pager.setAdapter( new HelpPagerAdapter( getSupportFragmentManager(), pageCount ));
		m_pager.addOnPageChangeListener( new ViewPager.SimpleOnPageChangeListener()
		{
			@Override
			public void onPageSelected( 
					int position )
			{
				m_breadcrumb.setIndex( position );
			}
		});
		// The pager restores its page after recreation, so the breadcrumb follows it.
		m_breadcrumb.setIndex( m_pager.getCurrentItem() );
	}

	private static class HelpPagerAdapter extends FragmentStatePagerAdapter
	{
		private final int m_count;

		HelpPagerAdapter( 
				FragmentManager fm, 
				int count )
		{
			super( fm );
			m_count = count;
		}

		@Override
		public Fragment getItem( 
				int position )
		{
			return( HelpPageFragment.helpPage( position ));
		}

		@Override
		public int getCount()
		{
			return( m_count );
		}
	}
}
