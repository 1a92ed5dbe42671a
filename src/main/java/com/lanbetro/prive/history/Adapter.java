/*
 * Binds Realm Orders records to purchase-history rows showing the venue name, a shifted creation
 * date, the total price and a venue image. Each bind looks the order up again by id through the
 * activity's Realm, formats its fields and sets a click listener that opens the order's details
 * screen. The image comes from a bundled asset when one exists for the venue, otherwise from the
 * server. Unredeemed orders are shown in color, and others are desaturated after loading. Before
 * the image loader is called, a drawable for the same URI is looked up in one of two maps, one per
 * color mode.
 */
package com.lanbetro.prive.history;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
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
import com.lanbetro.prive.R;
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

public class Adapter extends RealmRecyclerViewAdapter<Orders, RecyclerView.ViewHolder> {

    /**
     * Supplies the shared Realm and the empty-state view; both must be set up before this adapter
     * is attached.
     */
    private final Activity mActivity;

    public RecyclerView mRecyclerView;

    private DisplayImageOptions imageOptions;
    private ImageLoader imageLoader;

    /**
     * Keyed by the full image URI string, so a venue's asset image and its remote image sit under
     * different keys.
     */
    private HashMap<String, Drawable> coloredImagesCache;
    private HashMap<String, Drawable> grayscaleImagesCache;

    private Integer expandedPosition;
    private Integer expandedId;

    public Adapter(Activity activity, OrderedRealmCollection<Orders> data) {
        // The third argument turns on auto-update, so the list redraws itself when the underlying
        // Realm results change.
        super(activity, data, true);

        mActivity = activity;

        // Images are cached in memory and on disk, and EXIF orientation is applied when they are
        // decoded.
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
                .inflate(R.layout.row_purchase_history, parent, false);

        return new OrderViewHolder(itemView);
    }

    @Override
    public int getItemCount() {
        // Toggling the empty-state view here keeps it in step with the data, since the
        // RecyclerView reads the count whenever it lays out; zero orders shows the view.
        mActivity.noContentView.setVisibility((this.getData().size() > 0 ? View.GONE:View.VISIBLE));

        return this.getData().size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        final OrderViewHolder orderViewHolder = (OrderViewHolder) holder;

        // Looks the order up again by id in the activity's Realm instead of using the collection
        // element directly; the result is assumed to be non-null.
        final Orders order = mActivity.realm.where(Orders.class).equalTo("id", this.getData().get(position).realmGet$id()).findFirst();

        orderViewHolder.nameLabel.setText(order.realmGet$venueName().toUpperCase());
        // The cast to long happens before the multiply, so seconds become milliseconds without int
        // overflow; for example, createdAt 86400 gives 86,400,000 ms, and subtracting 10,800,000
        // leaves 75,600,000 ms.
        Calendar calendar = Calendar.getInstance();
        // Timestamp is in seconds; shift it back by three hours
        calendar.setTimeInMillis((long) order.realmGet$createdAt() * 1000 - 3 * 60 * 60 * 1000);
        Date date = new Date(calendar.getTimeInMillis());
        // The pattern gives a three-letter English month, the day and the year, and the result is
        // upper-cased for display.
        DateFormat df = new SimpleDateFormat("MMM d, y", Locale.US);
        String formattedDate  = df.format(date).toUpperCase();

        orderViewHolder.dateLabel.setText(formattedDate);

        orderViewHolder.nameLabel.setText(order.realmGet$venueName().toUpperCase());
        orderViewHolder.sumLabel.setText(Helper.formatPrice(order.realmGet$totalAmount()));

        // The listener captures the order from this bind, so each rebind of a recycled row
        // replaces it with that row's current order.
        orderViewHolder.rootView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Analytics
                PriveAnalytics.track("Purchase History - order #" + order.realmGet$id() + " pressed");

                Intent intent = new Intent(mActivity, com.lanbetro.prive.history.details.Activity.class);
                intent.putExtra("id", order.realmGet$id());
                mActivity.startActivity(intent);

                mActivity.overridePendingTransition(R.anim.activity_from_bottom_to_top,
                        R.anim.activity_from_top_to_bottom);
            }
        });


        String imageUri;

        // Venues with a bundled image use it; for example, venue 12 checks images/ven12.jpg, and
        // if that asset is absent the remote main image under the base URL is loaded.
        String pathToVenueImage = "images/ven" + order.realmGet$idVenue() + ".jpg";

        if (Constants.isAssetExists(pathToVenueImage)) {
            Uri uri = Uri.parse("assets://" + pathToVenueImage);
            imageUri = uri.toString();
        } else {
            imageUri = Constants.ImagesBaseURL + "/" + order.realmGet$venueMainImagePath();
        }

        // Any status other than unredeemed takes the grayscale path.
        if (order.realmGet$status() != Orders.OrderStatus.Unredeemed.getValue()) {
            Drawable value = grayscaleImagesCache.get(imageUri);
            if (value != null) {
                orderViewHolder.imageView.setImageDrawable(value);
            } else {
                imageLoader.displayImage(imageUri,
                        orderViewHolder.imageView,
                        imageOptions,
                        new ImageLoadingListener() {
                            @Override
                            public void onLoadingStarted(String imageUri, View view) {
                            }

                            @Override
                            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                            }

                            @Override
                            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                                // Show redeemed orders in grayscale
                                ColorMatrix matrix = new ColorMatrix();
                                // A saturation of 0 keeps only brightness, so the image turns
                                // gray.
                                matrix.setSaturation(0);
                                ColorMatrixColorFilter filter = new ColorMatrixColorFilter(matrix);
                                // The filter is set on the ImageView, not the bitmap, so it stays
                                // on a recycled view until another filter replaces it.
                                orderViewHolder.imageView.setColorFilter(filter);
                            }

                            @Override
                            public void onLoadingCancelled(String imageUri, View view) {
                            }
                        }
                );
            }
        } else {
            Drawable value = coloredImagesCache.get(imageUri);
            if (value != null) {
                orderViewHolder.imageView.setImageDrawable(value);
                // Multiplying by white leaves the colors unchanged, but it replaces any grayscale
                // filter left on a recycled view.
                orderViewHolder.imageView.setColorFilter(Color.WHITE, PorterDuff.Mode.MULTIPLY);
            } else {
                // Copied into a final local so the anonymous listener can capture it.
                final String uri = imageUri;
                imageLoader.displayImage(imageUri, orderViewHolder.imageView, imageOptions, new ImageLoadingListener() {
                    @Override
                    public void onLoadingStarted(String imageUri, View view) {
                    }

                    @Override
                    public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                    }

                    @Override
                    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                        // mutate() gives the cached drawable its own state, so filters set on it
                        // do not carry over to other drawables that share the same loaded state.
                        coloredImagesCache.put(uri, orderViewHolder.imageView.getDrawable().mutate());
                        orderViewHolder.imageView.setColorFilter(Color.WHITE, PorterDuff.Mode.MULTIPLY);
                    }

                    @Override
                    public void onLoadingCancelled(String imageUri, View view) {
                    }
                });
            }
        }
    }

    /**
     * Holds the row's child views, found once per inflated row so that later binds skip the
     * lookups.
     */
    class OrderViewHolder extends RecyclerView.ViewHolder {
        public RelativeLayout rootView;
        public ImageView imageView;
        public TextView dateLabel;
        public TextView nameLabel;
        public TextView sumLabel;

        public OrderViewHolder(View view) {
            super(view);
            rootView = (RelativeLayout) view.findViewById(R.id.rootView);
            imageView = (ImageView) view.findViewById(R.id.imageView);
            dateLabel = (TextView) view.findViewById(R.id.dateLabel);
            nameLabel = (TextView) view.findViewById(R.id.nameLabel);
            sumLabel = (TextView) view.findViewById(R.id.sumLabel);
        }
    }
}
