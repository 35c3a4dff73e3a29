/*
 * Feeds a gallery grid with one square ImageView per Photo, decoding each photo's base64 text to a
 * Bitmap through ImageUtility when the cell is shown. The list is kept by reference, so changes to
 * it appear once the adapter is told its data changed. A null list gives an empty grid.
 */
package com.bi.totalaccess.homevisit.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.bi.totalaccess.homevisit.R;
import com.bi.totalaccess.homevisit.model.Photo;
import com.bi.totalaccess.homevisit.util.ImageUtility;
import com.crashlytics.android.Crashlytics;

import java.util.List;

/**
 * Square photo thumbnails for the gallery grid. Views are built in code; a photo that is empty or
 * cannot be decoded shows the nophoto placeholder.
 */
public class ClientPhotoAdapter extends BaseAdapter {

    /**
     * Thumbnail edge in density-independent pixels; at density 2.0 it becomes 200 px.
     */
    private static final int THUMBNAIL_DP = 100;

    private final Context _context;
    private final List<Photo> _photos;

    public ClientPhotoAdapter(Context context, List<Photo> photos) {
        _context = context;
        _photos = photos;
    }

    @Override
    public int getCount() {
        return _photos == null ? 0 : _photos.size();
    }

    @Override
    public Photo getItem(int position) {
        // Null only when no list was given; a position outside the list goes to List.get
        // unchecked.
        return _photos == null ? null : _photos.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is the position, not anything from the photo.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ImageView imageView;
        // A recycled ImageView is reused with its size and scale type; only a null or other view
        // causes a new one to be built.
        if (convertView instanceof ImageView) {
            imageView = (ImageView) convertView;
        } else {
            // Converts 100 dp to pixels for this screen, truncated by the int cast, e.g. density
            // 1.5 gives 150 px.
            int size = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, THUMBNAIL_DP,
                    _context.getResources().getDisplayMetrics());
            imageView = new ImageView(_context);
            imageView.setLayoutParams(new AbsListView.LayoutParams(size, size));
            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            imageView.setContentDescription(_context.getString(R.string.client_default_image_description));
        }

        Bitmap bitmap = null;
        Photo photo = getItem(position);
        // Null or empty text skips decoding; a decode that throws is logged and the cell falls
        // back to the placeholder.
        if (photo != null && photo.getPhoto() != null && photo.getPhoto().length() > 0) {
            try {
                bitmap = ImageUtility.getBitmapFromImageString(photo.getPhoto());
            } catch (Exception e) {
                Crashlytics.logException(e);
                e.printStackTrace();
            }
        }
        // Both branches set an image, so a recycled view never keeps the picture of its previous
        // position.
        if (bitmap != null) {
            imageView.setImageBitmap(bitmap);
        } else {
            imageView.setImageResource(R.drawable.nophoto);
        }

        return imageView;
    }
}
