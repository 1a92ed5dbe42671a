/*
 * Feeds a RecyclerView with purchase-history orders from a Realm collection, showing each order's
 * date, venue name, price and venue image, and opening a details screen on tap. Each bind looks
 * the order up again by id in the activity's Realm, formats its creation time, then picks an image
 * source: a bundled asset when one exists, otherwise a remote URL. Orders whose status is not
 * unredeemed are drawn desaturated, and unredeemed ones with a neutral white multiply filter. Two
 * maps keyed by image name hold drawables that are checked before the image loader is asked to
 * load anything.
 */
package com.lanbetro.prive;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.lanbetro.prive.helpers.Constants;
import com.lanbetro.prive.helpers.Helper;
import com.lanbetro.prive.helpers.PriveAnalytics;
import com.lanbetro.prive.realms.Orders;

import io.realm.OrderedRealmCollection;
import io.realm.RealmRecyclerViewAdapter;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

public class AdapterPurchaseHistory extends RealmRecyclerViewAdapter<Orders, RecyclerView.ViewHolder> {

    private Integer expandedPosition;
    private Integer expandedId;

    public RecyclerView mRecyclerView;

    private final ActivityPurchaseHistory mActivity;

    private DisplayImageOptions imageOptions;
    private ImageLoader imageLoader;

    /**
     * Keyed by the same image-name string passed to the image loader, which hands it back as
     * imageUri on completion.
     */
    private HashMap<String, Drawable> coloredImagesCache;
    private HashMap<String, Drawable> grayscaleImagesCache;

    public AdapterPurchaseHistory(ActivityPurchaseHistory activity, OrderedRealmCollection<Orders> data) {
        // The true flag makes the adapter refresh itself when the underlying Realm collection
        // changes.
        super(activity, data, true);

        this.mActivity = activity;

        // The options keep loaded images in memory and on disk and rotate them according to EXIF
        // orientation.
        imageOptions = new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .considerExifParams(true)
                .build();
        imageLoader = ImageLoader.getInstance();

        coloredImagesCache = new HashMap<>();
        grayscaleImagesCache = new HashMap<>();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.notification_template_part_time,
                        parent,
                        false);
        return new OrderViewHolder(itemView);
    }

    @Override
    public int getItemCount() {
        // As a side effect of every count query, the activity's empty-state view is shown when the
        // collection is empty and hidden otherwise.
        mActivity.noContentView.setVisibility(getData().size() > 0 ? View.GONE : View.VISIBLE);

        return getData().size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        final OrderViewHolder orderViewHolder = (OrderViewHolder) holder;

        final Orders order = mActivity.realm.where(Orders.class).equalTo("id", getData().get(position).id).findFirst();

        String venueMainImagePath = "images/ven" + order.idVenue + ".jpg";
        Calendar cal = Calendar.getInstance();
        // createdAt is in seconds, so it is scaled to milliseconds and shifted back by 10,800,000
        // ms (three hours). For example, 100000 s becomes 100,000,000 ms, minus 10,800,000, giving
        // 89,200,000 ms.
        cal.setTimeInMillis(order.createdAt * 1000L - 10800000L);
        Date date = new Date(cal.getTimeInMillis());
        DateFormat df = new SimpleDateFormat("MMM d, y", Locale.US);
        // The pattern yields an abbreviated month, a day without a leading zero and the year.
        // Upper-casing turns a month such as "Mar" into "MAR".
        String dateString = df.format(date).toUpperCase();
        orderViewHolder.dateLabel.setText(dateString);
        orderViewHolder.nameLabel.setText(order.venueName.toUpperCase());
        orderViewHolder.sumLabel.setText(Helper.formatPrice(order.totalAmount));
        // The listener is replaced on every bind so that a recycled row always opens the order it
        // currently shows.
        orderViewHolder.rootView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PriveAnalytics.track("Purchase History - order #" + order.id + " pressed");

                Intent intent = new Intent(mActivity, ActivityPurchaseDetails.class);
                intent.putExtra("id", order.id);
                mActivity.startActivity(intent);
                mActivity.overridePendingTransition(R.anim.activity_from_bottom_to_top, R.anim.activity_from_top_to_bottom);
            }
        });

        String imageName;

        if (Constants.isAssetExists(venueMainImagePath))
            imageName = Uri.parse("assets://" + venueMainImagePath).toString();
        else
            imageName = Constants.ImagesBaseURL + "/" +order.venueMainImagePath;

        // Orders that are no longer unredeemed are shown in grayscale
        if (order.status != Orders.OrderStatus.Unredeemed.getValue()) {
            // Returns null when no drawable has been stored for this name, in which case the image
            // loader is used.
            Drawable grayscaleDrawable = grayscaleImagesCache.get(imageName);

            if (grayscaleDrawable != null){
                orderViewHolder.imageView.setImageDrawable(grayscaleDrawable);
            }
            else {
                imageLoader.displayImage(imageName, orderViewHolder.imageView, imageOptions, new ImageLoadingListener() {
                    @Override
                    public void onLoadingStarted(String imageUri, View view) {

                    }
                    @Override
                    public void onLoadingFailed(String imageUri, View view, FailReason failReason) {

                    }
                    @Override
                    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {

                        ColorMatrix matrix = new ColorMatrix();
                        // Zero saturation maps each pixel to a shade of gray, and the filter is
                        // applied only after the bitmap has arrived.
                        matrix.setSaturation(0);

                        ColorMatrixColorFilter filter = new ColorMatrixColorFilter(matrix);
                        orderViewHolder.imageView.setColorFilter(filter);
                    }

                    @Override
                    public void onLoadingCancelled(String imageUri, View view) {

                    }
                });
            }
        }
        // Unredeemed orders are shown in color
        else {
            Drawable drawable = coloredImagesCache.get(imageName);
            if (drawable != null){
                orderViewHolder.imageView.setImageDrawable(drawable);
                // Multiplying by opaque white leaves colors unchanged. Setting it still replaces
                // any grayscale filter left on this recycled ImageView by a previously bound row.
                orderViewHolder.imageView.setColorFilter(0xFFFFFFFF, PorterDuff.Mode.MULTIPLY);
            }
            else {
                imageLoader.displayImage(imageName, orderViewHolder.imageView, imageOptions, new ImageLoadingListener() {
                    @Override
                    public void onLoadingStarted(String imageUri, View view) {

                    }
                    @Override
                    public void onLoadingFailed(String imageUri, View view, FailReason failReason) {

                    }
                    @Override
                    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                        // mutate() gives this drawable its own state, so later filter changes on
                        // it do not spread to other drawables that share the same loaded state.
                        coloredImagesCache.put(imageUri, orderViewHolder.imageView.getDrawable().mutate());
                        int color = 0xFFFFFFFF;
                        orderViewHolder.imageView.setColorFilter(color, PorterDuff.Mode.MULTIPLY);

                    }
                    @Override
                    public void onLoadingCancelled(String imageUri, View view) {

                    }
                });
            }
        }
    }

    /**
     * Holds the row's subviews, found once when the row is inflated, so that binding does not
     * repeat the lookups.
     */
    class OrderViewHolder extends RecyclerView.ViewHolder {

        public RelativeLayout rootView;
        public TextView nameLabel;
        public TextView sumLabel;
        public TextView dateLabel;
        public ImageView imageView;

        public OrderViewHolder(View view) {
            super(view);

            // Each cast requires the view under that id in the inflated layout to have the
            // matching type; otherwise creating the holder throws a ClassCastException.
            rootView = (RelativeLayout) view.findViewById(R.id.customPanel);
            imageView = (ImageView) view.findViewById(R.id.cardView);
            dateLabel = (TextView) view.findViewById(R.id.payment_methods_recycler);
            nameLabel = (TextView) view.findViewById(R.id.choosePhotoButton);
            sumLabel = (TextView) view.findViewById(R.id.details_label);
        }
    }
}
