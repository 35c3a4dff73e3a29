/*
 * Shows a grid of photos for one visit and enlarges a tapped photo in a full-screen dialog. When
 * the inherited service binding reports a connection, a MSG_GET_PHOTOS request is sent carrying
 * the credential, visit id, page size and page number, with a reply messenger built on
 * ServiceHandler. The handler's reply either fills the grid or shows a no-photos toast, and in
 * both cases hides the progress indicator. showProgress cross-fades the progress view and the
 * grid, so onCreate must look up both views before any request goes out. Tapping a grid cell
 * decodes that photo's image string into a bitmap and shows it in a dialog that closes when the
 * image is tapped.
 */
package com.bi.totalaccess.homevisit.ui;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.TargetApi;
import android.app.Dialog;
import android.content.ComponentName;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.bi.services.InternalHandler;
import com.bi.totalaccess.homevisit.R;
import com.bi.totalaccess.homevisit.model.Photo;
import com.bi.totalaccess.homevisit.service.HomeVisitService;
import com.bi.totalaccess.homevisit.util.ImageUtility;
import com.crashlytics.android.Crashlytics;

import java.util.List;

public class ClientPhotosActivity extends ServiceFragmentActivity implements
        SecureActivityInterface, AdapterView.OnItemClickListener {
    /**
     * Receives the service replies; setupService wraps it in the messenger that each request
     * carries as replyTo.
     */
    private final ServiceHandler handlerFromPachira = new ServiceHandler(this);
    private int _visitId;
    private View _GalleryView;
    private View _gallery_progress;

    /**
     * Page size and page sent with the request; onCreate fixes them at 9 and 1 and nothing here
     * changes them, so the first page of nine photos is requested.
     */
    private int _numberOfPhotos;
    private int _pageNumber;

    /**
     * Builds the reply messenger from the handler; setupSendServiceMessage puts it in msg.replyTo
     * so replies reach ServiceHandler.
     */
    @Override
    protected void setupService() {
        messengerFromPachira = new Messenger(handlerFromPachira);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.logout, menu);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the logout item is consumed; any other id returns false so the framework can handle
        // it.
        boolean handled = false;

        switch (item.getItemId()) {
            case R.id.menu_logout:
                tryLogout();
                handled = true;
                break;
        }

        return handled;
    }

    @Override
    public void tryLogout() {
        logout();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_client_photo_gallery);

        Bundle extras = getIntent().getExtras();

        // getInt returns 0 when the visitId key is absent, and a start without any extras would
        // throw here.
        _visitId = extras.getInt("visitId");

        _numberOfPhotos = 9;
        _pageNumber = 1;

        _gallery_progress = findViewById(R.id.gallery_progress);
        _GalleryView = findViewById(R.id.grdClientImageGallery);
    }

    /**
     * Sets a new adapter over the returned list each time and registers this activity as click
     * listener, which lets onItemClick cast the adapter back to ClientPhotoAdapter.
     */
    private void populatePhotoGalleryDetail(List<Photo> listOfPhotos) {
        GridView gridview = (GridView) findViewById(R.id.grdClientImageGallery);

        gridview.setAdapter(new ClientPhotoAdapter(this, listOfPhotos));
        gridview.setOnItemClickListener(this);
    }

    /**
     * The request goes out once the binding is up, so each new connection sends a fresh photo
     * request.
     */
    @Override
    public void onServiceConnected(ComponentName className, IBinder service) {
        super.onServiceConnected(className, service);
        setupSendServiceMessage();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
        ClientPhotoAdapter imgAdapter = (ClientPhotoAdapter) parent.getAdapter();

        Photo clientPhotoObject = imgAdapter.getItem(position);
        Bitmap thumbImage = null;
        // If decoding throws, the exception is logged and thumbImage stays null, so the dialog
        // still opens, with no bitmap.
        try {
            thumbImage = ImageUtility.getBitmapFromImageString(clientPhotoObject.getPhoto());
        } catch (Exception e) {
            Crashlytics.logException(e);
            e.printStackTrace();
        }

        showPopupImage(thumbImage);
    }

    /**
     * Wraps the bitmap in a temporary ImageView whose drawable loadPhoto copies into the dialog's
     * own image view.
     */
    private void showPopupImage(Bitmap bmpImage) {
        ImageView popupImage = new ImageView(this);
        popupImage.setImageBitmap(bmpImage);

        loadPhoto(popupImage);
    }

    private void loadPhoto(ImageView imageView) {

        RelativeLayout relativeLayout = new RelativeLayout(this);
        relativeLayout.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        // The dialog has no title and fills the window; a tap on the image dismisses it.
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.custom_fullimage_dialog);
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        ImageView image = (ImageView) dialog.findViewById(R.id.fullClientimage);
        image.setImageDrawable(imageView.getDrawable());
        image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * Shows the progress indicator before sending; if the send throws RemoteException no reply
     * will come, so the indicator is hidden again.
     */
    private void setupSendServiceMessage() {
        showProgress(true);

        try {
            Message msg = Message.obtain(null, HomeVisitService.MSG_GET_PHOTOS);
            Bundle msgData = msg.getData();
            msgData.putString("credential", app.getCredential());
            msgData.putInt("visitId", _visitId);
            msgData.putInt("numberOfPhotos", _numberOfPhotos);
            msgData.putInt("pageNumber", _pageNumber);
            msg.replyTo = messengerFromPachira;
            messengerToPachira.send(msg);
        } catch (RemoteException e) {
            Crashlytics.logException(e);
            e.printStackTrace();
            showProgress(false);
        }
    }

    /**
     * On API 13 and later both views are made visible, then faded in opposite directions over the
     * short animation time, and the end listeners set the final visibility. For example, show=true
     * ends with the progress view VISIBLE at alpha 1 and the grid GONE at alpha 0. Older versions
     * switch visibility at once without animation.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
    private void showProgress(final boolean show) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
            int shortAnimTime = getResources().getInteger(
                    android.R.integer.config_shortAnimTime);

            _gallery_progress.setVisibility(View.VISIBLE);
            _gallery_progress.animate()
                    .setDuration(shortAnimTime)
                    .alpha(show ? 1 : 0)
                    .setListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            _gallery_progress.setVisibility(show ? View.VISIBLE
                                    : View.GONE);
                        }
                    });

            _GalleryView.setVisibility(View.VISIBLE);
            _GalleryView.animate()
                    .setDuration(shortAnimTime)
                    .alpha(show ? 0 : 1)
                    .setListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            _GalleryView.setVisibility(show ? View.GONE
                                    : View.VISIBLE);
                        }
                    });
        } else {
            _gallery_progress.setVisibility(show ? View.VISIBLE : View.GONE);
            _GalleryView.setVisibility(show ? View.GONE : View.VISIBLE);
        }
    }

    private void CompleteGalleryLoad() {
        showProgress(false);
    }

    private static class ServiceHandler extends InternalHandler<ClientPhotosActivity> {
        public ServiceHandler(ClientPhotosActivity parent) {
            super(parent);
        }

        @Override
        public void handleMessage(Message msg, ClientPhotosActivity parent) {
            int messageCommand = msg.what;
            Bundle msgBundle = msg.getData();
            // The class loader is set so the Photo parcelables in the result list can be
            // unmarshalled.
            msgBundle.setClassLoader(getClass().getClassLoader());
            int responseCode = msgBundle.getInt("responseCode");

            if (responseCode == 401) {
                Toast.makeText(parent,
                        parent.getString(R.string.message_service_token_expired),
                        Toast.LENGTH_LONG).show();

                parent.logout(true);

                return;
            }

            boolean success = msgBundle.getBoolean("success", false);

            switch (messageCommand) {
                case HomeVisitService.MSG_GET_PHOTOS:
                    if (success) {
                        parent.populatePhotoGalleryDetail(msgBundle
                                .getParcelableArrayList("result"));
                    } else {
                        parent.showProgress(false);
                        Toast.makeText(parent,
                                parent.getString(R.string.message_no_photos),
                                Toast.LENGTH_LONG).show();
                    }

                    // Runs after success and failure alike, so the progress indicator is always
                    // hidden; on failure it is hidden twice.
                    parent.CompleteGalleryLoad();
                    break;
            }
        }
    }
}
