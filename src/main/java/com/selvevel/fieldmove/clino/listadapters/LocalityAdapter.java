/*
 * Backs a list of one locality's data: each datum becomes a row whose layout depends on its type,
 * with plane and lineation orientations, notes, photos and a fallback for anything else. The list
 * can be narrowed by data type, symbol and rock unit. The three setters store a filter, then
 * parseVisibleData rebuilds the list of visible datum ids, and getCount and getItem switch to that
 * list whenever any filter is set. Photo rows decode their previews off the UI thread through
 * CachingBitmapWorkerTask and share the bitmap cache given to the constructor. When no cache is
 * given, a provider that never hits is used instead.
 */
package com.selvevel.fieldmove.clino.listadapters;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.text.SpannableString;
import android.text.style.StyleSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.selvevel.fieldmove.clino.Constants;
import com.selvevel.fieldmove.clino.R;
import com.selvevel.fieldmove.clino.model.Datum;
import com.selvevel.fieldmove.clino.model.DatumId;
import com.selvevel.fieldmove.clino.model.Locality;
import com.selvevel.fieldmove.clino.model.ModelManager;
import com.selvevel.fieldmove.clino.model.RockUnit;
import com.selvevel.fieldmove.clino.model.Symbol;
import com.selvevel.fieldmove.clino.preference.PlaneConvention;
import com.selvevel.fieldmove.clino.util.AsyncDrawable;
import com.selvevel.fieldmove.clino.util.BitmapCacheProvider;
import com.selvevel.fieldmove.clino.util.BitmapWorkerTask;
import com.selvevel.fieldmove.clino.util.LocationUtils;
import com.selvevel.fieldmove.clino.widget.SizeAwareImageView;
import com.selvevel.fieldmove.clino.widget.SymbolView;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.EnumSet;
import java.util.Set;

/**
 * Adapter for the data of a Locality.
 */
public class LocalityAdapter extends BaseAdapter {
	/**
	 * Values returned by getItemViewType must lie in 0..getViewTypeCount()-1, so these three use
	 * 0, 1 and 2.
	 */
	private final static int	ORIENTATION_TYPE_VIEW	= 1;
	private final static int	ANNOTATION_VIEW			= 2;
	private final static int	UNKNOWN_TYPE_VIEW		= 0;

	/**
	 * A requested type set that contains all four of these counts as no type filter at all (see
	 * setVisibleDataTypes).
	 */
	private final static Set<Datum.DataType> ALL_DATA_TYPES = EnumSet.of(Datum.DataType.PLANE, Datum.DataType.IMAGE,
			Datum.DataType.LINEATION, Datum.DataType.ANNOTATION);

	protected Context						m_context;

	protected Locality						m_locality;

	protected LayoutInflater				m_inflater;

	protected ModelManager					m_modelManager;

	private final int						m_orientationResource	= R.layout.notes__datum;

	private final int						m_annotationResource	= R.layout.notes__note;

	private final int						m_photoResource			= R.layout.notes__photo;

	private final int						m_unknownTypeResource	= R.layout.notes__unknown_type;

	protected Resources						m_resources;

	protected PlaneConvention				m_planeConvention;

	/**
	 * Null, or an empty set, means data of every type is shown.
	 */
	private Set<Datum.DataType>				m_visibleDataTypes		= null;

	private BitmapCacheProvider				m_bitmapCache;

	/**
	 * Null, or an empty set, means no symbol filter; stores symbol ids compared against
	 * datum.symbolId().
	 */
	private Set<Integer>					m_visibleSymbolIds		= null;

	/**
	 * Null, or an empty set, means no rock unit filter; compared against datum.rockUnitId().
	 */
	private Set<Integer>					m_visibleRockUnitIds	= null;

	/**
	 * Ids of the data that pass every active filter, in locality order; getCount and getItem read
	 * it only while isFilteredList() is true.
	 */
	private ArrayList<DatumId>				m_visibleDataIds;

	public LocalityAdapter(Context context, Locality locality) {
		this(context, locality, null);
	}

	public LocalityAdapter(Context context, Locality locality, BitmapCacheProvider bitmapCache) {
		m_context = context;
		m_locality = locality;
		// The no-op provider lets setPreviewImage and the worker task call the cache
		// unconditionally; every lookup misses, so each preview is decoded from its file again.
		if (bitmapCache == null) {
			m_bitmapCache = new EmptyBitmapCacheProvider();
		} else {
			m_bitmapCache = bitmapCache;
		}
		m_modelManager = ModelManager.INSTANCE;
		m_inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		m_resources = m_context.getResources();
		m_planeConvention = PlaneConvention.getPlaneConvention(m_context);
		m_visibleDataIds = new ArrayList<DatumId>();
		// Loads the locality before the first getCount or getItem call reads its data.
		m_locality.load();

	}

	public Locality locality() {
		return m_locality;
	}
	
	public String localityName() {
		return m_locality.name();
	}

	@Override
	public int getCount() {
		int result = m_locality.dataCount();
		// Once any filter is active, the count is the size of the visible id list, which can be
		// smaller than the locality's data count or zero.
		if (isFilteredList()) {
			result = m_visibleDataIds.size();
		}
		return result;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public int getItemViewType(int position) {
		// Plane and lineation share one slot and annotations take another; every other type,
		// images included, returns the unknown slot.
		Datum datum = (Datum) getItem(position);
		Datum.DataType type = datum.dataType();
		switch (type) {
		case PLANE:
		case LINEATION:
			return ORIENTATION_TYPE_VIEW;
		case ANNOTATION:
			return ANNOTATION_VIEW;
		default :
			return UNKNOWN_TYPE_VIEW;
		}
	}

	@Override
	public Object getItem(int position) {
		if (isFilteredList()) {
			// In filtered mode, the position indexes the visible id list and the datum is looked
			// up by id. Otherwise the position is the datum's index in the locality.
			return m_locality.datum(m_visibleDataIds.get(position));
		} else {
			return m_locality.datum(position);
		}
	}

	private boolean isFilteredList() {
		// An empty set is treated like null, so a filter that names nothing shows everything
		// rather than nothing.
		boolean dataTypesFiltered = m_visibleDataTypes != null && !m_visibleDataTypes.isEmpty();
		boolean symbolsFiltered = m_visibleSymbolIds != null && !m_visibleSymbolIds.isEmpty();
		boolean rockUnitsFiltered = m_visibleRockUnitIds != null && !m_visibleRockUnitIds.isEmpty();
		return dataTypesFiltered || symbolsFiltered || rockUnitsFiltered;
	}

	@Override
	public int getViewTypeCount() {
		// Matches the three distinct values that getItemViewType can return.
		return 3;
	}

	static class OrientationDatumViewHolder {
		TextView	dipView;
		TextView	azimuthView;
		TextView	unitView;
		TextView	locationView;
		TextView	typeView;
		TextView	timeStampView;
		SymbolView	symbolView;
		ImageView	commentIcon;
	}

	static class AnnotationDatumViewHolder {
		TextView	noteView;
		TextView	locationView;
		TextView	timeStampView;
	}

	static class PhotoDatumViewHolder {
		TextView				locationView;
		TextView				bearingView;
		TextView				timeStampView;
		SizeAwareImageView		previewImage;
		ImageView				commentIcon;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Datum datum = (Datum) getItem(position);
		Datum.DataType type = datum.dataType();

		switch (type) {
		case PLANE:
		case LINEATION:
			return createOrientationDatumView(datum, convertView, parent);
		case ANNOTATION:
			return createAnnotationDatumView(datum, convertView, parent);
		case IMAGE:
			return createImageDatumView(datum, convertView, parent);
		}

		return createUnknownTypeView(convertView, parent);
	}

	protected View createOrientationDatumView(Datum datum, View convertView, ViewGroup parent) {
		View view;
		OrientationDatumViewHolder holder;
		// A fresh row gets its child views looked up once and stored as the tag; a recycled row
		// reads them back from the tag.
		if (convertView == null) {
			view = m_inflater.inflate(m_orientationResource, parent, false);
			holder = new OrientationDatumViewHolder();
			holder.dipView = view.findViewById(R.id.dip);
			holder.azimuthView = view.findViewById(R.id.azimuth);
			holder.unitView = view.findViewById(R.id.unit_name);
			holder.typeView = view.findViewById(R.id.data_type);
			holder.locationView = view.findViewById(R.id.location);
			holder.timeStampView = view.findViewById(R.id.time_stamp);
			holder.symbolView = view.findViewById(R.id.symbol_view);
			holder.commentIcon = view.findViewById(R.id.comment_icon);
			view.setTag(holder);
		} else {
			view = convertView;
			holder = (OrientationDatumViewHolder) view.getTag();
		}
		// The default branch leaves the value at 0, so an unexpected type still renders a number.
		float value = 0, azimuth = 0;
		String label = "";
		String typeAbbr = "";

		switch (datum.dataType()) {
		case PLANE:
			value = datum.dip();
			// For a plane, the azimuth comes from the chosen plane convention, and the
			// convention's own name labels it.
			azimuth = m_planeConvention.getRotation(datum);
			label = m_resources.getString(m_planeConvention.nameResourceId);
			typeAbbr = m_resources.getString(R.string.dip);
			break;
		case LINEATION:
			value = datum.plunge();
			azimuth = m_planeConvention.getRotation(datum);
			label = m_resources.getString(R.string.azimuth);
			typeAbbr = m_resources.getString(R.string.plunge);
			break;
		default :
			azimuth = m_planeConvention.getRotation(datum);
			label = m_resources.getString(R.string.unknown_type);
			typeAbbr = m_resources.getString(R.string.unknown_type);
			break;
		}

		// Bold starts after the abbreviation and ": " (2 characters), so only the number is bold;
		// with a 3-character abbreviation, for example, bold starts at index 5.
		String string = typeAbbr + ": " + Constants.DIP_DEGREE.format(value);
		SpannableString dipString = new SpannableString(string);
		dipString.setSpan(new StyleSpan(Typeface.BOLD), typeAbbr.length() + 2, dipString.length(), 0);
		holder.dipView.setText(dipString);

		string = label + ": " + Constants.AZIMUTH_DEGREE.format(azimuth);
		dipString = new SpannableString(string);
		dipString.setSpan(new StyleSpan(Typeface.BOLD), label.length() + 2, dipString.length(), 0);
		holder.azimuthView.setText(dipString);

		int color;
		// rockUnitById can return null; the unit name is then hidden with INVISIBLE, which keeps
		// its space so the row layout does not shift.
		RockUnit rockUnit = m_modelManager.project().rockUnitById(datum.rockUnitId());
		if (rockUnit != null) {
			color = AbsRockUnitAdapter.colourOf(rockUnit, m_resources);
			holder.unitView.setVisibility(View.VISIBLE);
			holder.unitView.setText(rockUnit.getName());
			holder.unitView.setTextColor(color);
		} else {
			holder.unitView.setVisibility(View.INVISIBLE);
		}

		Symbol symbol = m_modelManager.project().symbol(datum.symbolId());
		if (symbol == null) {
			holder.typeView.setText("Null symbol");
		} else {
			holder.typeView.setText(symbol.name());
		}

		String lat = LocationUtils.convertLatitude(datum.latitude());
		String lon = LocationUtils.convertLongitude(datum.longitude());
		holder.locationView.setText(lat + ", " + lon);

		holder.timeStampView.setText(Constants.TIME_SHORT.format(new Date(datum.timeStampMillis())));
		
		holder.symbolView.setData(datum);
		// Shows the comment icon only when the datum has a non-empty comment.
		if (datum.comment().isEmpty()) {
			holder.commentIcon.setVisibility(View.INVISIBLE);
		} else {
			holder.commentIcon.setVisibility(View.VISIBLE);
		}
		return view;
	}

	protected View createAnnotationDatumView(Datum datum, View convertView, ViewGroup parent) {
		View view;
		AnnotationDatumViewHolder holder;
		if (convertView == null) {
			view = m_inflater.inflate(m_annotationResource, parent, false);
			holder = new AnnotationDatumViewHolder();
			holder.noteView = view.findViewById(R.id.note);
			holder.locationView = view.findViewById(R.id.location);
			holder.timeStampView = view.findViewById(R.id.time_stamp);
			view.setTag(holder);
		} else {
			view = convertView;
			holder = (AnnotationDatumViewHolder) view.getTag();
		}

		// A note row shows the datum's comment as its text.
		holder.noteView.setText(datum.comment());

		String lat = LocationUtils.convertLatitude(datum.latitude());
		String lon = LocationUtils.convertLongitude(datum.longitude());
		holder.locationView.setText(lat + ", " + lon);

		holder.timeStampView.setText(Constants.TIME_SHORT.format(new Date(datum.timeStampMillis())));
		return view;
	}

	protected View createImageDatumView(Datum datum, View convertView, ViewGroup parent) {
		View view;
		PhotoDatumViewHolder holder;
		// True only for a recycled row, which has already been laid out, so its measured size can
		// be used at once.
		boolean resizable;
		if (convertView == null) {
			view = m_inflater.inflate(m_photoResource, parent, false);
			holder = new PhotoDatumViewHolder();
			holder.locationView = view.findViewById(R.id.location);
			holder.bearingView = view.findViewById(R.id.image_bearing);
			holder.timeStampView = view.findViewById(R.id.time_stamp);
			holder.previewImage = view.findViewById(R.id.preview_image);
			holder.commentIcon = view.findViewById(R.id.comment_icon);
			view.setTag(holder);
			resizable = false;
		} else {
			view = convertView;
			holder = (PhotoDatumViewHolder) view.getTag();
			resizable = true;
		}

		String lat = LocationUtils.convertLatitude(datum.latitude());
		String lon = LocationUtils.convertLongitude(datum.longitude());
		holder.locationView.setText(lat + ", " + lon);

		float bearing = datum.azimuth();
		// Bearings outside 0..360 hide the field; NaN also fails both comparisons and is hidden.
		if (0 <= bearing && bearing <= 360) {
			holder.bearingView.setText(Constants.BEARING.format(bearing));
			holder.bearingView.setVisibility(View.VISIBLE);
		} else {
			holder.bearingView.setVisibility(View.INVISIBLE);
		}

		holder.timeStampView.setText(Constants.TIME_SHORT.format(new Date(datum.timeStampMillis())));

		final SizeAwareImageView previewImage = holder.previewImage;

		// The stored image path is resolved relative to the current project's images directory.
		final File imageFile = new File(m_modelManager.project().imagesDir(), datum.imagePath());
		final String absolutePath = imageFile.getAbsolutePath();
		// The row's current image, read by a size listener that a recycled row may still hold.
		previewImage.setTag(absolutePath);

		if (resizable) {
			// Recycled row: load now at the size the view already has.
			setPreviewImage(previewImage, absolutePath, previewImage.getMeasuredWidth(),
					previewImage.getMeasuredHeight());
		} else {
			// A freshly inflated view has no size yet; load once it is laid out.
			previewImage.addOnSizeChangeListener(new SizeAwareImageView.OnSizeChangeListener() {
				@Override
				public void onSizeChanged(int newWidth, int newHeight, int oldWidth, int oldHeight) {
					// The path is read from the tag when the size changes rather than captured, so
					// a row recycled before its first layout loads its newest image.
					setPreviewImage(previewImage, (String) previewImage.getTag(), newWidth, newHeight);
				}
			});
		}
		if (datum.comment().isEmpty()) {
			holder.commentIcon.setVisibility(View.INVISIBLE);
		} else {
			holder.commentIcon.setVisibility(View.VISIBLE);
		}
		return view;
	}

	/**
	 * Loads the preview for one image view, either from the memory cache or through a background
	 * decode sized to width by height.
	 */
	private void setPreviewImage(final SizeAwareImageView previewImage, final String absolutePath, int width, int height) {
		final BitmapWorkerTask.Options options = new BitmapWorkerTask.Options(absolutePath, width, height);
		// Nothing is loaded when this returns false.
		if (BitmapWorkerTask.cancelPotentialWork(options, previewImage)) {
			final Bitmap bitmap = m_bitmapCache.getBitmapFromMemCache(absolutePath);
			if (bitmap != null) {
				previewImage.setImageBitmap(bitmap);
			} else {
				// On a cache miss, a placeholder drawable that wraps the task is set on the view
				// before the task starts decoding.
				final CachingBitmapWorkerTask task = new CachingBitmapWorkerTask(previewImage);
				final AsyncDrawable asyncDrawable = new AsyncDrawable(m_context.getResources(),task);
				previewImage.setImageDrawable(asyncDrawable);
				task.execute(options);
			}

		}
	}

	/**
	 * Inflates the fallback layout only when there is no row to recycle; a recycled row is
	 * returned unchanged.
	 */
	protected View createUnknownTypeView(View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = m_inflater.inflate(m_unknownTypeResource, parent, false);
		}
		return convertView;
	}

	public void setVisibleDataTypes(Set<Datum.DataType> typesToDisplay) {
		// Null or a set covering all four types clears the type filter; any other set is stored as
		// given and is not copied.
		if (typesToDisplay == null || typesToDisplay.containsAll(ALL_DATA_TYPES)) {
			m_visibleDataTypes = null;
		} else {
			m_visibleDataTypes = typesToDisplay;
		}
		parseVisibleData();
	}

	public void setVisibleSymbols(Set<Integer> symbolIds) {
		// Compared by size only: if the project has 5 symbols, any set of 5 ids clears the symbol
		// filter.
		if (symbolIds == null || symbolIds.size() == m_modelManager.project().symbols().size()) {
			m_visibleSymbolIds = null;
		} else {
			m_visibleSymbolIds = symbolIds;
		}
		parseVisibleData();
	}

	public void setVisibleRockUnits(Set<Integer> rockUnitIds) {
		// As with symbols, a set the same size as the project's rock unit list clears the filter.
		if (rockUnitIds == null || rockUnitIds.size() == m_modelManager.project().rockUnits().size()) {
			m_visibleRockUnitIds = null;
		} else {
			m_visibleRockUnitIds = rockUnitIds;
		}
		parseVisibleData();
	}

	/**
	 * Parse the data elements to determine which should be displayed.
	 */
	private void parseVisibleData() {
		// Cleared first so ids from an earlier filter never remain; with no filter the list stays
		// empty and positions map straight to data.
		m_visibleDataIds.clear();

		if (!isFilteredList()) {
			// No filtered view required...
			return;
		}
		int numElements = m_locality.dataCount();
		for (int i = 0; i < numElements; i++) {
			Datum datum = m_locality.datum(i);
			Datum.DataType type = datum.dataType();
			boolean isVisible = true;
			if (m_visibleDataTypes != null && !m_visibleDataTypes.contains(type)) {
				isVisible = false;
			}
			// While a symbol filter is active, only planes and lineations whose symbol id is in
			// the set stay visible; notes and photos are dropped.
			if (m_visibleSymbolIds != null
					&& ((type != Datum.DataType.PLANE && type != Datum.DataType.LINEATION) || !(m_visibleSymbolIds
							.contains(datum.symbolId())))) {
				isVisible = false;
			}
			// A datum must pass every active filter; each failed test only clears isVisible, so
			// the order of the checks does not matter.
			if (m_visibleRockUnitIds != null && !(m_visibleRockUnitIds.contains(datum.rockUnitId()))) {
				isVisible = false;
			}
			if (isVisible) {
				m_visibleDataIds.add(datum.id);
			}
		}
	}

	@Override
	public void notifyDataSetChanged() {
		// The visible ids are rebuilt and the plane convention is read again before listeners are
		// told, so a changed preference shows on redraw.
		parseVisibleData();
		m_planeConvention = PlaneConvention.getPlaneConvention(m_context);
		super.notifyDataSetChanged();
	}

	/**
	 * Never stores anything and always returns null, so each lookup misses.
	 */
	private class EmptyBitmapCacheProvider implements BitmapCacheProvider {

		@Override
		public void addBitmapToMemoryCache(String key, Bitmap bitmap) {
		}

		@Override
		public Bitmap getBitmapFromMemCache(String key) {
			return null;
		}
	}

	/**
	 * Decodes a preview in three steps: a sampled decode at the requested size, then a full file
	 * decode, then reading the file through a file URL stream. A successful bitmap is cached under
	 * its path.
	 */
	private class CachingBitmapWorkerTask extends BitmapWorkerTask {
		public CachingBitmapWorkerTask(ImageView imageView) {
			super(imageView);
		}

		@Override
		protected Bitmap doInBackground(Options... params) {
			 // Assigns the inherited data field with the request being processed.
			 data = params[0];
			File imageFile = new File (data.path);
			// The path used here is the absolute path built in setPreviewImage, so the cache key
			// matches the key that setPreviewImage looks up.
			Bitmap bitmap = decodeSampledBitmapFromFile(data.path, data.reqWidth, data.reqHeight);
			if (bitmap == null) {				
				bitmap = BitmapFactory.decodeFile(data.path);
			}
			// Decoding failed? try through a URL stream
			if (bitmap == null) {
				InputStream in = null;
				try {
					in = (InputStream) imageFile.toURI().toURL().getContent();
					bitmap = BitmapFactory.decodeStream(in);

				} catch (MalformedURLException e) {
					Log.e("com_selvevel_fieldmove_clino", "MalformedURL for "+data.path);
				} catch (IOException e) {
					Log.e("com_selvevel_fieldmove_clino", "IOException for "+data.path);
				} finally {
					try {
						if (in != null) {
							// The stream is closed in every case; a failure while closing is
							// ignored.
							in.close();
						}
					} catch (IOException e) {
						// ignore
					}
				}
			}	
			// Returns null after all three decoding attempts fail, and nothing is cached.
			if (bitmap == null) {
				Log.e("com_selvevel_fieldmove_clino", "This flipping file won't load: \""+data.path +"\" what a pain in the ass!");
				return null;
			}
			if (bitmap != null) {
				m_bitmapCache.addBitmapToMemoryCache(data.path, bitmap);
			}			
			return bitmap;
		}
	}
}
