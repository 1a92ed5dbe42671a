/*
 * Shows one venue's entrance pass for tonight: venue details and a header image, a QR code built
 * from the stored orders' public ids, a map of the venue, and a panel listing entrances already
 * passed to contacts. onCreate reads the venue and order data from the launching Intent, parses
 * the comma-separated order ids, clears the orders' brandNew flag in Realm, sizes the header, map
 * and panel from the screen height, and registers with the event bus. passedEntrances switches
 * between the map and the passed-contacts panel by animating the scroll offset and the panel's top
 * margin together, with toggled recording which one is open. Bus events refresh the counts after
 * an entrance is passed, follow network status, and close the screen for this venue. Passing an
 * entrance first goes through the READ_CONTACTS runtime permission and then opens
 * ActivitySelectContacts.
 */
package com.lanbetro.prive;

import android.Manifest;
import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewPropertyAnimator;
import android.view.animation.DecelerateInterpolator;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.utils.DiskCacheUtils;
import com.lanbetro.prive.helpers.Constants;
import com.lanbetro.prive.helpers.NetworkUtil;
import com.lanbetro.prive.helpers.PriveAnalytics;
import com.lanbetro.prive.helpers.ResizeAnimation;
import com.lanbetro.prive.realms.OrderShares;
import com.lanbetro.prive.realms.Orders;
import com.lanbetro.prive.realms.RealmStore;
import com.lanbetro.prive.uihelpers.TonightEntranceScrollView;
import com.segment.analytics.Properties;
import com.squareup.otto.Subscribe;

import io.realm.Realm;
import io.realm.RealmQuery;
import io.realm.RealmResults;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.EnumMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;

public class ActivityTonightEntranceNew extends FragmentActivity implements OnMapReadyCallback {
	
	/**
	 * Comma-separated order ids from the Intent, such as "12,15" or "12". onCreate, updateList and
	 * handleNotification each parse it into integers, and an empty string gives no ids.
	 */
	private String idOrders;
	/**
	 * type picks the Common or SharedForFree layout in onCreate. quantity is the number of
	 * entrances still held and sharedQuantity the number already passed; handleNotification
	 * recomputes both from Realm. idVenue is -1 when the Intent does not carry it.
	 */
	private int type = 0, quantity = 0, sharedQuantity = 0, idVenue = -1;
	private String inviterFullName, venueName, venuePostCode, venueCity, venueAddress, venueLocationAddress, venueState,
			venueMainImagePath;
	
	private TextView venueNameLabel, venueAddressLabel, entrancesQuantityLabel, dateLabel;
	private RelativeLayout headerView, imageViewContainer, topViewContainer, mapViewContainer, contactsAttentionView, passedContactsView, transparentHeader;
	private ImageView imageView;
	private Button passAnEntranceButton, passedEntrancesButton, passToAnotherButton;
	private ImageView passedEntrancesSmallArrow, keyIcon;
	private LinearLayout dividerView, orderSharesView;
	private TonightEntranceScrollView scrollView;
	
	private FrameLayout frameNoConnection;
	
	/**
	 * Integers parsed from idOrders in onCreate; markAsViewed and the QR code lookup both use
	 * them.
	 */
	private List<Integer> ids;
	private GoogleMap mMap;
	/**
	 * Venue coordinates from the Intent, 0.0 when absent; used for the map marker, the camera and
	 * the geo URI.
	 */
	private double venueLat, venueLng;
	
	private ImageView qrCodeImageView;
	private ImageView qrCodeLogo;
	
	/**
	 * Obtained in onCreate and closed in onDestroy. markAsViewed and handleNotification query
	 * through it, while updateList gets and closes its own instance.
	 */
	Realm realm;
	
	private TextView mapBottomButtonLabel;
	
	/**
	 * Pixel sizes worked out once in onCreate from the screen height and dp constants. The scroll
	 * listener and both passedEntrances animations read them to place the header, map and panel.
	 */
	int screenHeight = 0;
	int topElementsHeight = 0;
	int topLabelsBottomMargin = 0;
	int infoViewHeight = 0;
	int infoButtonHeight = 0;
	int mapLabelHeight = 0;
	int headerHeight = 0;
	int mapHeight = 0;
	
	/**
	 * True while the passed-contacts panel is open. passedEntrances flips it, and
	 * handleNotification checks it before opening the panel.
	 */
	boolean toggled = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_terms_of_use);
		
		// onMapReady is delivered later on the main thread, so by then the coordinates read
		// further down in this method are already set.
		SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.backButton);
		mapFragment.getMapAsync(this);
		
		frameNoConnection = (FrameLayout) findViewById(R.id.containerView);
		// Initial state of the no-connection overlay; handleNetworkStatusChanged keeps it current
		// after that.
		frameNoConnection.setVisibility(NetworkUtil.isConnected(this) ? View.GONE : View.VISIBLE);
		
		qrCodeLogo = (ImageView) findViewById(R.id.payment_methods_add_payment_container);
		qrCodeImageView = (ImageView) findViewById(R.id.webView);
		keyIcon = (ImageView) findViewById(R.id.versionLabel);
		passAnEntranceButton = (Button) findViewById(R.id.viewEntranceButton);
		passedEntrancesButton = (Button) findViewById(R.id.lastNameTextField);
		passedEntrancesSmallArrow = (ImageView) findViewById(R.id.entrancesLabel);
		dividerView = (LinearLayout) findViewById(R.id.nameLabel);
		topViewContainer = (RelativeLayout) findViewById(R.id.payment_methods_toolbar);
		mapViewContainer = (RelativeLayout) findViewById(R.id.addressLabel);
		mapBottomButtonLabel = (TextView) findViewById(R.id.keyIcon);
		scrollView = (TonightEntranceScrollView) findViewById(R.id.divider);
		orderSharesView = (LinearLayout) findViewById(R.id.emailTextField);
		passToAnotherButton = (Button) findViewById(R.id.emailView);
		contactsAttentionView = (RelativeLayout) findViewById(R.id.purchaseReceiptLabel);
		
		headerView = (RelativeLayout) findViewById(R.id.namesView);
		transparentHeader = (RelativeLayout) findViewById(R.id.bottomTitleLabel);
		
		venueNameLabel = (TextView) findViewById(R.id.namesInsideView);
		
		venueAddressLabel = (TextView) findViewById(R.id.firstNameTextField);
		entrancesQuantityLabel = (TextView) findViewById(R.id.payment_methods_progress_bar);
		dateLabel = (TextView) findViewById(R.id.payment_methods_recycler);
		
		passedContactsView = (RelativeLayout) findViewById(R.id.noContentView);
		
		realm = RealmStore.get();
		Intent intent = getIntent();
		
		idOrders = intent.getStringExtra("idOrders");
		idVenue = intent.getIntExtra("idVenue", -1);
		
		Log.e("PRIVE", "Open tonight entrance with idVenue: " + idVenue);
		
		type = intent.getIntExtra("type", 0);
		inviterFullName = intent.getStringExtra("inviterFullName");
		quantity = intent.getIntExtra("quantity", 0);
		sharedQuantity = intent.getIntExtra("sharedQuantity", 0);
		venueName = intent.getStringExtra("venueName");
		venuePostCode = intent.getStringExtra("venuePostCode");
		venueCity = intent.getStringExtra("venueCity");
		venueAddress = intent.getStringExtra("venueAddress");
		venueLocationAddress = intent.getStringExtra("venueLocationAddress");
		venueState = intent.getStringExtra("venueState");
		venueMainImagePath = intent.getStringExtra("venueMainImagePath");
		venueLat = intent.getDoubleExtra("venueLat", 0.0);
		venueLng = intent.getDoubleExtra("venueLng", 0.0);
		
		// The venue address and location address are upper-cased and stacked on two lines. The
		// same text goes into venueAddressLabel below.
		mapBottomButtonLabel.setText(venueAddress.toUpperCase() + "\n" + venueLocationAddress.toUpperCase());
		
		PriveAnalytics.screen("Tonight Entrance",
				new Properties().putValue("name", venueName).putValue("quantity", quantity)
						.putValue("sharedQuantity", sharedQuantity)
		);
		
		// Sets the counter title early. The Common branch sets it again when entrances have
		// already been passed.
		updatePassedEntrancesButtonTitle();
		
		// Common order with entrances already passed: hide the pass button and show the passed
		// button with its divider and arrow. Common order with none passed: show only the pass
		// button. SharedForFree order: show the passed button as a caption naming the inviter,
		// with no arrow or divider. Any other type keeps the visibilities set in the layout.
		if (type == Orders.OrderType.Common.getValue()) {
			if (sharedQuantity > 0) {
				passAnEntranceButton.setVisibility(View.GONE);
				dividerView.setVisibility(View.VISIBLE);
				passedEntrancesButton.setVisibility(View.VISIBLE);
				passedEntrancesSmallArrow.setVisibility(View.VISIBLE);
				
				updatePassedEntrancesButtonTitle();
			} else {
				passAnEntranceButton.setVisibility(View.VISIBLE);
				dividerView.setVisibility(View.GONE);
				passedEntrancesButton.setVisibility(View.GONE);
				passedEntrancesSmallArrow.setVisibility(View.GONE);
			}
		} else if (type == Orders.OrderType.SharedForFree.getValue()) {
			passAnEntranceButton.setVisibility(View.GONE);
			dividerView.setVisibility(View.GONE);
			passedEntrancesButton.setVisibility(View.VISIBLE);
			passedEntrancesSmallArrow.setVisibility(View.GONE);
			
			passedEntrancesButton.setText("PASSED FROM " + inviterFullName.toUpperCase());
		}
		
		venueNameLabel.setText(venueName.toUpperCase());
		venueAddressLabel.setText(venueAddress.toUpperCase() + "\n" + venueLocationAddress.toUpperCase());
		entrancesQuantityLabel.setText("" + quantity);
		
		// The date shown is now minus three hours, so at 01:30 the label still shows the previous
		// day. The pattern gives the weekday, short month, day and year in US English,
		// upper-cased.
		Date date = new Date(Calendar.getInstance().getTimeInMillis() - 1000l * 3600l * 3l);
		DateFormat titleDateFormat = new SimpleDateFormat("EEEE MMM d, y", Locale.US);
		dateLabel.setText(titleDateFormat.format(date).toUpperCase());
		
		imageViewContainer = (RelativeLayout) findViewById(R.id.entriesLabel);
		imageView = (ImageView) findViewById(R.id.cardView);
		
		// The same view as scrollView, typed as a plain ScrollView so the touch listener below can
		// call requestDisallowInterceptTouchEvent on it.
		final ScrollView mainScrollView = (ScrollView) findViewById(R.id.divider);
		
		ImageView transparentImageView = (ImageView) findViewById(R.id.amountLabel);
		
		// Keep the scroll view from intercepting touches on this view while it is pressed
		transparentImageView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Down and move return false and leave the touch unconsumed. Up and every other
				// action return true.
				boolean consumed = false;
				switch (event.getAction()) {
					case MotionEvent.ACTION_DOWN:
						mainScrollView.requestDisallowInterceptTouchEvent(true);
						break;
					case MotionEvent.ACTION_UP:
						mainScrollView.requestDisallowInterceptTouchEvent(false);
						consumed = true;
						break;
					case MotionEvent.ACTION_MOVE:
						mainScrollView.requestDisallowInterceptTouchEvent(true);
						break;
					default:
						consumed = true;
				}
				
				return consumed;
			}
		});
		
		String imageAssetName = "images/ven" + idVenue + ".jpg";
		boolean inAssets = Constants.isAssetExists(imageAssetName);
		String imageUri = inAssets ? Uri.parse("assets://" + imageAssetName).toString() : Constants.ImagesBaseURL + "/"
				+ venueMainImagePath;
		
		DisplayImageOptions options = new DisplayImageOptions.Builder().cacheInMemory(true).cacheOnDisk(true).considerExifParams(true)
				.build();
		
		// Only images missing from the disk cache start transparent and fade in over 300 ms once
		// loaded. Cached images appear at once. If loading fails, an uncached image stays at alpha
		// 0.
		final boolean cached = DiskCacheUtils.findInCache(imageUri, ImageLoader.getInstance().getDiskCache()) != null;
		if (!cached) {
			imageView.setAlpha(0f);
		}
		
		ImageLoader.getInstance().displayImage(imageUri, imageView, options, new ImageLoadingListener() {
			@Override
			public void onLoadingStarted(String imageUri, View view) {
			}
			
			@Override
			public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
			}
			
			@Override
			public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
				if (!cached) {
					view.animate().alpha(1.0f).setDuration(300);
				}
			}
			
			@Override
			public void onLoadingCancelled(String imageUri, View view) {
			}
		});
		
		// "12,15" gives [12, 15], "12" gives [12] and "" gives an empty list. A non-numeric piece
		// makes Integer.parseInt throw NumberFormatException.
		ids = new ArrayList<>();
		if (idOrders.length() > 0) {
			if (idOrders.contains(",")) {
				String[] split = idOrders.split(",");
				for (String id : split) {
					ids.add(Integer.parseInt(id));
				}
			} else {
				ids.add(Integer.parseInt(idOrders));
			}
		}
		// Needs ids to be filled first, since it clears the brandNew flag only for those orders.
		markAsViewed();
		
		// From here the bus can deliver the @Subscribe handlers below; onDestroy unregisters.
		AppDelegate.getBus().register(this);
		
		// Starts the endless fade loop of the key icon that fadeInKeyIcon and fadeOutKeyIcon keep
		// going.
		fadeInKeyIcon();
		
		// The QR code and its logo stay invisible until generateQRCode has a bitmap, then both
		// fade in together.
		qrCodeLogo.setAlpha(0);
		qrCodeImageView.setAlpha(0);
		
		Integer[] nids = new Integer[ids.size()];
		Integer[] orderIds = ids.toArray(nids);
		// Only orders with a non-empty publicId count. Their ids are encoded as a JSON array
		// string such as ["a","b"]. If there are none, no QR code is made and both views stay
		// transparent.
		RealmResults<Orders> ordersForEntrances = realm.where(Orders.class).in("id", orderIds).findAll();
		List<String> publicIdents = new ArrayList<>();
		for (Orders order : ordersForEntrances) {
			if (order.realmGet$publicId() != null && order.realmGet$publicId().length() > 0) {
				publicIdents.add(order.realmGet$publicId());
			}
		}
		if (!publicIdents.isEmpty()) {
			JSONArray jsonArray = new JSONArray(publicIdents);
			generateQRCode(jsonArray.toString());
		}
		
		android.view.Display display = getWindowManager().getDefaultDisplay();
		android.graphics.Point size = new android.graphics.Point();
		display.getSize(size);
		screenHeight = size.y;
		
		// The dp constants are converted to pixels for this display's density.
		topElementsHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 244, getResources().getDisplayMetrics());
		topLabelsBottomMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 95, getResources().getDisplayMetrics());
		infoViewHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 115, getResources().getDisplayMetrics());
		infoButtonHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 45, getResources().getDisplayMetrics());
		mapLabelHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 21.73f, getResources().getDisplayMetrics());
		// Example with a 1920 px screen at density 3: infoViewHeight 345, mapLabelHeight
		// (int)65.19 = 65, topElementsHeight 732. That gives headerHeight 1920 - 345 - 65 = 1510
		// and mapHeight 1510 - 732 = 778.
		headerHeight = (screenHeight - infoViewHeight - mapLabelHeight);
		mapHeight = (screenHeight - infoViewHeight - mapLabelHeight - topElementsHeight);
		
		RelativeLayout.LayoutParams pcvlp = (android.widget.RelativeLayout.LayoutParams) passedContactsView.getLayoutParams();
		// The panel starts just below the top elements and the info button. In the example its top
		// margin is 732 + 135 = 867 and its height is 1920 - 867 = 1053.
		pcvlp.topMargin = topElementsHeight + infoButtonHeight;
		pcvlp.height = screenHeight - pcvlp.topMargin;
		passedContactsView.setLayoutParams(pcvlp);
		
		// The image container, header view and transparent header all get headerHeight, and the
		// map fills the space left under the top elements.
		RelativeLayout.LayoutParams lp = (android.widget.RelativeLayout.LayoutParams) imageViewContainer.getLayoutParams();
		lp.height = headerHeight;
		imageViewContainer.setLayoutParams(lp);
		
		RelativeLayout.LayoutParams lp2 = (android.widget.RelativeLayout.LayoutParams) headerView.getLayoutParams();
		lp2.height = headerHeight;
		headerView.setLayoutParams(lp2);
		
		LinearLayout.LayoutParams lp3 = (android.widget.LinearLayout.LayoutParams) transparentHeader.getLayoutParams();
		lp3.height = headerHeight;
		transparentHeader.setLayoutParams(lp3);
		
		LinearLayout.LayoutParams lpMap = (android.widget.LinearLayout.LayoutParams) mapViewContainer.getLayoutParams();
		lpMap.height = mapHeight;
		mapViewContainer.setLayoutParams(lpMap);
		
		final LinearLayout topLabelsContainer = (LinearLayout) findViewById(R.id.totalSumLabel);
		RelativeLayout.LayoutParams tlp = (android.widget.RelativeLayout.LayoutParams) topLabelsContainer.getLayoutParams();
		// Places the labels relative to the header's middle. In the example: 1510 / 2 - 285 = 470.
		tlp.topMargin = (int) (headerHeight / 2) - topLabelsBottomMargin;
		topLabelsContainer.setLayoutParams(tlp);
		
		// Parallax: as content scrolls, the labels rise at half the scroll speed and the image
		// container shrinks at a quarter of it. For example, scrollY 400 gives a top margin of 470
		// - 200 = 270 and an image height of 1510 - 100 = 1410. A negative scrollY restores the
		// resting values.
		scrollView.setScrollListener(new TonightEntranceScrollView.TEScrollViewListener() {
			@Override
			public void onScrollChanged(int scrollY) {
				Log.e("PRIVE-TE", "onScrollChanged: " + scrollY);
				
				if (scrollY >= 0) {
					RelativeLayout.LayoutParams tlp = (android.widget.RelativeLayout.LayoutParams) topLabelsContainer.getLayoutParams();
					tlp.topMargin = (int) (headerHeight / 2) - topLabelsBottomMargin - scrollY / 2;
					topLabelsContainer.setLayoutParams(tlp);
					
					RelativeLayout.LayoutParams lp = (android.widget.RelativeLayout.LayoutParams) imageViewContainer
							.getLayoutParams();
					lp.height = headerHeight - scrollY / 4;
					imageViewContainer.setLayoutParams(lp);
				} else {
					RelativeLayout.LayoutParams tlp = (android.widget.RelativeLayout.LayoutParams) topLabelsContainer.getLayoutParams();
					tlp.topMargin = (int) (headerHeight / 2) - topLabelsBottomMargin;
					topLabelsContainer.setLayoutParams(tlp);
					
					RelativeLayout.LayoutParams lp = (android.widget.RelativeLayout.LayoutParams) imageViewContainer
							.getLayoutParams();
					lp.height = headerHeight;
					imageViewContainer.setLayoutParams(lp);
				}
			}
			
			@Override
			public void onFling(int velocity) {
				Log.e("PRIVE-TE", "onFling: " + velocity);
			}
		});
	}
	
	/**
	 * Sets brandNew to false on every stored order whose id is in ids, inside a single Realm write
	 * transaction. Does nothing when ids is empty.
	 */
	void markAsViewed() {
		if (ids.size() > 0) {
			Integer[] nids = new Integer[ids.size()];
			Integer[] orderIds = ids.toArray(nids);
			realm.beginTransaction();
			for (Orders order : realm.where(Orders.class).in("id", orderIds).findAll()) {
				order.realmSet$brandNew(false);
			}
			realm.commitTransaction();
		}
	}
	
	/**
	 * Encodes qrStr as a 512 x 512 QR code with a one-module margin and UTF-8 on AsyncTask's
	 * background executor, copying each module into a bitmap pixel by pixel. The finished bitmap
	 * is handed to the UI thread, where the image and logo fade in over 300 ms. A WriterException
	 * is only printed, and the QR views stay transparent.
	 */
	void generateQRCode(final String qrStr) {
		AsyncTask.execute(new Runnable() {
			@Override
			public void run() {
				QRCodeWriter writer = new QRCodeWriter();
				try {
					
					Map<EncodeHintType, Object> hintMap = new EnumMap<EncodeHintType, Object>(EncodeHintType.class);
					hintMap.put(EncodeHintType.CHARACTER_SET, "UTF-8");
					hintMap.put(EncodeHintType.MARGIN, 1);
					
					BitMatrix bitMatrix = writer.encode(qrStr, BarcodeFormat.QR_CODE, 512, 512, hintMap);
					int width = bitMatrix.getWidth();
					int height = bitMatrix.getHeight();
					// RGB_565 is enough because only black and white pixels are written and no
					// alpha is needed.
					final Bitmap bmp = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
					for (int x = 0; x < width; x++) {
						for (int y = 0; y < height; y++) {
							bmp.setPixel(x, y, bitMatrix.get(x, y) ? Color.BLACK : Color.WHITE);
						}
					}
					
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							qrCodeImageView.setImageBitmap(bmp);
							qrCodeImageView.animate().alpha(1).setDuration(300);
							qrCodeLogo.animate().alpha(1).setDuration(300);
						}
					});
					
				} catch (WriterException e) {
					e.printStackTrace();
				}
			}
		});
	}
	
	/**
	 * Only exactly 1 uses the singular: "PASSED 1 ENTRANCE", but "PASSED 0 ENTRANCES" and "PASSED
	 * 3 ENTRANCES".
	 */
	void updatePassedEntrancesButtonTitle() {
		if (sharedQuantity == 1) {
			passedEntrancesButton.setText("PASSED " + sharedQuantity + " ENTRANCE");
		} else {
			passedEntrancesButton.setText("PASSED " + sharedQuantity + " ENTRANCES");
		}
	}
	
	/**
	 * Parses idOrders again and finds those orders, then fills orderSharesView with one inflated
	 * row per OrderShares record for this venue whose idRootOrder is one of them. If none of the
	 * ids match a stored order, the activity finishes. It gets its own Realm and closes it at the
	 * end.
	 */
	void updateList() {
		List<Integer> ids = new ArrayList<>();
		if (idOrders.length() > 0) {
			if (idOrders.contains(",")) {
				String[] split = idOrders.split(",");
				for (String id : split) {
					ids.add(Integer.parseInt(id));
				}
			} else {
				ids.add(Integer.parseInt(idOrders));
			}
		}
		
		Integer[] nids = new Integer[ids.size()];
		Integer[] orderIds = ids.toArray(nids);
		
		Realm realm = RealmStore.get();
		ArrayList<Integer> rootOrderIds = new ArrayList<>();
		
		RealmQuery<Orders> query = realm.where(Orders.class).in("id", orderIds);
		// With no matching orders the activity finishes. With orders but no shares, the list is
		// simply left empty.
		if (query.count() > 0) {
			for (Orders order : query.findAll()) {
				rootOrderIds.add(order.realmGet$id());
			}
			Integer[] nrootOrderIds = new Integer[rootOrderIds.size()];
			
			Integer[] rootOrderIdArray = rootOrderIds.toArray(nrootOrderIds);
			RealmResults<OrderShares> orderShares = realm.where(OrderShares.class).equalTo("idVenue", idVenue)
					.in("idRootOrder", rootOrderIdArray).findAll();
			LayoutInflater inflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// Every row gets a fixed 43.47 dp height through the layout params set below.
			int height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 43.47f, getResources().getDisplayMetrics());
			// Clears earlier rows so repeated calls from passedEntrances and handleNotification do
			// not pile up duplicates.
			orderSharesView.removeAllViews();
			for (int i = 0; i < orderShares.size(); i++) {
				OrderShares orderShare = orderShares.get(i);
				RelativeLayout child = (RelativeLayout) inflater.inflate(R.layout.row_invite_contact, null);
				
				final LinearLayout bottomDividerView = (LinearLayout) child.findViewById(R.id.intercom_toolbar_divider);
				
				// The last row hides its bottom divider.
				if (i == orderShares.size() - 1) {
					bottomDividerView.setVisibility(View.GONE);
				}
				
				TextView nameLabel = (TextView) child.findViewById(R.id.choosePhotoButton);
				// trim drops the joining space when the first or last name is empty.
				nameLabel.setText((orderShare.realmGet$firstName() + " " + orderShare.realmGet$lastName()).trim());
				
				TextView numberLabel = (TextView) child.findViewById(R.id.intercom_toolbar_subtitle);
				numberLabel.setText(orderShare.realmGet$phone());
				
				TextView quantityLabel = (TextView) child.findViewById(R.id.card_number_label);
				quantityLabel.setText("" + orderShare.realmGet$quantity());
				
				RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, height);
				child.setLayoutParams(lp);
				
				orderSharesView.addView(child);
			}
		} else {
			finish();
		}
		
		realm.close();
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		
		PriveAnalytics.track("Tonight Entrance - back button pressed");
		overridePendingTransition(0, R.anim.activity_from_top_to_bottom);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		AppDelegate.getBus().unregister(this);
		realm.close();
	}
	
	/**
	 * Request code used by both passAnEntrance and passToAnother and checked in
	 * onRequestPermissionsResult.
	 */
	static final int REQUEST_READ_CONTACTS = 1;
	
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		switch (requestCode) {
			case REQUEST_READ_CONTACTS: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					passAnEntrance(venueNameLabel);
				} else {
					// If user denies the permission request - show an alert,
					// saying
					// that we can't work without it
					
					AlertDialog alertDialog = new AlertDialog.Builder(this).create();
					alertDialog.setMessage("Sorry, we can't send any invitations without the access to the contacts list");
					alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
					alertDialog.show();
					
					showContactsAttentionView();
				}
			}
		}
	}
	
	/**
	 * v is null when handleHideEntrancesRedeemed closes the screen, so only user taps are tracked.
	 */
	public void close(View v) {
		if (v != null) {
			PriveAnalytics.track("Tonight Entrance - close button pressed");
		}
		
		finish();
		overridePendingTransition(0, R.anim.activity_from_top_to_bottom);
	}
	
	/**
	 * Runs only for Common orders. Before Android M the permission comes with the install, so
	 * inviting is allowed at once. On M and later, a missing grant starts the request and returns;
	 * onRequestPermissionsResult calls this method again when access is granted.
	 * ActivitySelectContacts opens only while quantity > 0, with quantity as the most contacts
	 * that can be chosen.
	 */
	public void passAnEntrance(View v) {
		
		PriveAnalytics.track("Tonight Entrance - pass an entrance button pressed");
		
		if (type == Orders.OrderType.Common.getValue()) {
			boolean canSendInvite = false;
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
				canSendInvite = true;
			} else {
				int hasReadContactPermission = checkSelfPermission(Manifest.permission.READ_CONTACTS);
				if (hasReadContactPermission != PackageManager.PERMISSION_GRANTED) {
					PriveAnalytics.track("Tonight Entrance - pass an entrance ask for access to contacts");
					
					requestPermissions(new String[] { Manifest.permission.READ_CONTACTS }, REQUEST_READ_CONTACTS);
				} else {
					canSendInvite = true;
				}
			}
			
			if (canSendInvite && quantity > 0) {
				
				Intent intent = new Intent(this, ActivitySelectContacts.class);
				intent.putExtra("absoluteMaximum", quantity);
				intent.putExtra("idVenue", idVenue);
				startActivity(intent);
				
				overridePendingTransition(R.anim.activity_from_bottom_to_top, R.anim.activity_from_top_to_bottom);
			} else if (!canSendInvite) {
				PriveAnalytics.track("Tonight Entrance - pass an entrance contacts access denied");
			}
		}
	}
	
	/**
	 * Toggles the passed-contacts panel. Opening rebuilds the list and scrolls from the current
	 * offset to mapHeight over 500 ms, hiding the map behind the panel. Closing scrolls back to 0,
	 * fades the panel out after a 400 ms delay and hides it when that ends, then fades the map
	 * back in after a 300 ms delay.
	 */
	public void passedEntrances(View v) {
		
		// The pivot is set at the centre so the 180 degree rotation flips the arrow in place.
		passedEntrancesSmallArrow.setPivotX(passedEntrancesSmallArrow.getWidth() / 2);
		passedEntrancesSmallArrow.setPivotY(passedEntrancesSmallArrow.getHeight() / 2);
		
		if (!toggled) {
			toggled = true;
			
			updateList();
			
			ValueAnimator anim = ValueAnimator.ofInt(scrollView.getScrollY(), mapHeight);
			anim.setInterpolator(new DecelerateInterpolator());
			anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
				@Override
				public void onAnimationUpdate(ValueAnimator valueAnimator) {
					int val = (Integer) valueAnimator.getAnimatedValue();
					scrollView.setScrollY(val);
					
					RelativeLayout.LayoutParams pcvlp = (android.widget.RelativeLayout.LayoutParams) passedContactsView
							.getLayoutParams();
					// The panel's top is headerHeight + infoButtonHeight - val, so it moves with
					// the content. In the example it goes from 1645 at val 0 to 867 at val 778,
					// the same margin onCreate sets.
					pcvlp.topMargin = screenHeight - infoViewHeight - mapLabelHeight + infoButtonHeight - val;
					passedContactsView.setLayoutParams(pcvlp);
				}
			});
			anim.setDuration(500);
			anim.start();
			
			passedEntrancesSmallArrow.setRotation(180);
			
			orderSharesView.setAlpha(0);
			passedContactsView.setVisibility(View.VISIBLE);
			passedContactsView.setAlpha(1);
			mapViewContainer.animate().alpha(0.0f).setDuration(200);
			
			orderSharesView.animate().alpha(1.0f).setDuration(400);
			// With no entrances left to pass, the pass-to-another button is hidden rather than
			// faded in.
			if (quantity == 0) {
				passToAnotherButton.setVisibility(View.GONE);
			} else {
				passToAnotherButton.setAlpha(0);
				passToAnotherButton.animate().alpha(1.0f).setDuration(400);
			}
			
		} else {
			toggled = false;
			
			orderSharesView.animate().alpha(0.0f).setDuration(200);
			passToAnotherButton.animate().alpha(0.0f).setDuration(200);
			
			ValueAnimator anim = ValueAnimator.ofInt(scrollView.getScrollY(), 0);
			anim.setInterpolator(new DecelerateInterpolator());
			anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
				@Override
				public void onAnimationUpdate(ValueAnimator valueAnimator) {
					int val = (Integer) valueAnimator.getAnimatedValue();
					scrollView.setScrollY(val);
					
					RelativeLayout.LayoutParams pcvlp = (android.widget.RelativeLayout.LayoutParams) passedContactsView
							.getLayoutParams();
					pcvlp.topMargin = screenHeight - infoViewHeight - mapLabelHeight + infoButtonHeight - val;
					passedContactsView.setLayoutParams(pcvlp);
				}
			});
			anim.setDuration(500);
			anim.start();
			
			passedEntrancesSmallArrow.setRotation(0);
			
			passedContactsView.animate().alpha(0.0f).setDuration(200).setStartDelay(400).setListener(new Animator.AnimatorListener() {
				@Override
				public void onAnimationStart(Animator animator) {
				}
				
				@Override
				public void onAnimationEnd(Animator animator) {
					passedContactsView.setVisibility(View.GONE);
				}
				
				@Override
				public void onAnimationCancel(Animator animator) {
				}
				
				@Override
				public void onAnimationRepeat(Animator animator) {
				}
			});
			
			mapViewContainer.animate().alpha(1.0f).setDuration(400).setStartDelay(300);
		}
		
		// Scrolling by hand is turned off while the panel is open and turned back on when it
		// closes.
		scrollView.enableScrolling = toggled ? false : true;
	}
	
	/**
	 * Uses the same permission path as passAnEntrance but checks neither the order type nor
	 * quantity. After a grant requested from here, onRequestPermissionsResult continues through
	 * passAnEntrance.
	 */
	public void passToAnother(View v) {
		PriveAnalytics.screen("Passed Entrances - pass to another button pressed");
		
		boolean canSendInvite = false;
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
			canSendInvite = true;
		} else {
			int hasReadContactPermission = checkSelfPermission(Manifest.permission.READ_CONTACTS);
			if (hasReadContactPermission != PackageManager.PERMISSION_GRANTED) {
				requestPermissions(new String[] { Manifest.permission.READ_CONTACTS }, REQUEST_READ_CONTACTS);
			} else {
				canSendInvite = true;
			}
		}
		
		if (canSendInvite) {
			
			Intent intent = new Intent(this, ActivitySelectContacts.class);
			intent.putExtra("absoluteMaximum", quantity);
			intent.putExtra("idVenue", idVenue);
			startActivity(intent);
			
			overridePendingTransition(R.anim.activity_from_bottom_to_top, R.anim.activity_from_top_to_bottom);
		}
	}
	
	@Override
	public void onMapReady(GoogleMap googleMap) {
		mMap = googleMap;
		
		LatLng venuePoint = new LatLng(venueLat, venueLng);
		mMap.addMarker(new MarkerOptions().position(venuePoint).title(venueName).snippet(venueAddress));
		mMap.moveCamera(CameraUpdateFactory.newLatLng(venuePoint));
		mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(venuePoint, 15));
	}
	
	/**
	 * Relies on onMapReady having set mMap. It recentres the embedded map, then opens a geo URI
	 * such as "geo:51.500000,-0.120000"; Locale.ENGLISH keeps the decimal point a dot.
	 */
	public void openGoogleMaps(View v) {
		PriveAnalytics.track("Tonight Entrance - map arrow button pressed");
		
		LatLng venuePoint = new LatLng(venueLat, venueLng);
		mMap.moveCamera(CameraUpdateFactory.newLatLng(venuePoint));
		mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(venuePoint, 15));
		
		String url = String.format(Locale.ENGLISH, "geo:%f,%f", venueLat, venueLng);
		
		Intent intentMaps = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		startActivity(intentMaps);
	}
	
	/**
	 * Slides the 74 dp banner down from a negative top margin to 0 over 500 ms, then slides it
	 * back 10 seconds later. The Timer fires on its own thread, so the hide step is passed to the
	 * UI thread. It runs only when the top margin is not 0, so a banner already fully shown is not
	 * restarted.
	 */
	void showContactsAttentionView() {
		PriveAnalytics.track("Tonight Entrance - showed contacts attention view");
		
		final int viewHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 74, getResources().getDisplayMetrics());
		
		final int hiddenMargin = viewHeight * -1;
		
		android.view.Display display = getWindowManager().getDefaultDisplay();
		android.graphics.Point size = new android.graphics.Point();
		display.getSize(size);
		
		RelativeLayout.LayoutParams tlp = (android.widget.RelativeLayout.LayoutParams) contactsAttentionView.getLayoutParams();
		if (tlp.topMargin != 0) {
			tlp.topMargin = hiddenMargin;
			contactsAttentionView.setLayoutParams(tlp);
			
			ResizeAnimation.resizeTopMargin(contactsAttentionView, 0, 500);
			
			final Timer timer = new Timer();
			TimerTask myTimerTask = new TimerTask() {
				@Override
				public void run() {
					ActivityTonightEntranceNew.this.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							ResizeAnimation.resizeTopMargin(contactsAttentionView, hiddenMargin, 500);
						}
					});
				}
			};
			
			timer.schedule(myTimerTask, 10000);
		}
	}
	
	/**
	 * Fades in to full opacity over 2 s, and when that ends fadeOutKeyIcon takes over, so the two
	 * methods call each other in a loop. If the icon is already fully opaque, the loop starts with
	 * the fade-out. A GONE icon is first made visible at alpha 0.
	 */
	void fadeInKeyIcon() {
		if (keyIcon.getAlpha() == 1) {
			fadeOutKeyIcon();
		} else {
			if (keyIcon.getVisibility() == View.GONE) {
				keyIcon.setAlpha(0);
				keyIcon.setVisibility(View.VISIBLE);
			}
			keyIconAnimator = keyIcon.animate().alpha(1).setDuration(2000).setListener(new Animator.AnimatorListener() {
				@Override
				public void onAnimationStart(Animator animation) {
				}
				
				@Override
				public void onAnimationEnd(Animator animation) {
					fadeOutKeyIcon();
				}
				
				@Override
				public void onAnimationCancel(Animator animation) {
				}
				
				@Override
				public void onAnimationRepeat(Animator animation) {
				}
			});
		}
	}
	
	/**
	 * Holds the most recent animator started by the key icon fade loop.
	 */
	private ViewPropertyAnimator keyIconAnimator;
	
	/**
	 * Fades to 0.1 over 2 s and then hands back to fadeInKeyIcon. On cancel, it fades the icon to
	 * fully transparent instead.
	 */
	void fadeOutKeyIcon() {
		keyIconAnimator = keyIcon.animate().alpha((float) 0.1).setDuration(2000).setListener(new Animator.AnimatorListener() {
			@Override
			public void onAnimationStart(Animator animation) {
			}
			
			@Override
			public void onAnimationEnd(Animator animation) {
				fadeInKeyIcon();
			}
			
			@Override
			public void onAnimationCancel(Animator animation) {
				if (keyIcon != null) {
					keyIcon.animate().alpha(0f);
				}
			}
			
			@Override
			public void onAnimationRepeat(Animator animation) {
			}
		});
	}
	
	@Subscribe
	public void handleNotification(String notificationName) {
		if (notificationName.equals("entrancePassed")) {
			
			Timer timer = new Timer();
			TimerTask myTimerTask = new TimerTask() {
				@Override
				public void run() {
					ActivityTonightEntranceNew.this.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							List<Integer> ids = new ArrayList<>();
							if (idOrders.length() > 0) {
								if (idOrders.contains(",")) {
									String[] split = idOrders.split(",");
									for (String id : split) {
										ids.add(Integer.parseInt(id));
									}
								} else {
									ids.add(Integer.parseInt(idOrders));
								}
							}
							
							if (ids.size() > 0) {
								Integer[] nids = new Integer[ids.size()];
								Integer[] orderIds = ids.toArray(nids);
								
								quantity = 0;
								sharedQuantity = 0;
								
								for (Orders order : realm.where(Orders.class).in("id", orderIds).findAll()) {
									// Each order adds entrances plus free entrances minus shared
									// ones to quantity, and its shared ones to sharedQuantity. For
									// example, orders (2 + 1 - 1) and (3 + 0 - 2) give quantity 3
									// and sharedQuantity 3.
									quantity = quantity + (order.realmGet$entrancesQuantity() + order.realmGet$freeEntrancesQuantity());
									quantity = quantity - order.realmGet$sharedEntrancesQuantity();
									
									sharedQuantity = sharedQuantity + order.realmGet$sharedEntrancesQuantity();
								}
								
								entrancesQuantityLabel.setText("" + quantity);
								passAnEntranceButton.setVisibility(View.GONE);
								dividerView.setVisibility(View.GONE);
								passedEntrancesButton.setVisibility(View.VISIBLE);
								passedEntrancesSmallArrow.setVisibility(View.VISIBLE);
								
								updatePassedEntrancesButtonTitle();
								
								updateList();
								
								// Opens the panel when it is closed. Otherwise the list was just
								// rebuilt above and only the button needs adjusting.
								if (!toggled) {
									passedEntrances(passedEntrancesButton);
								} else {
									if (quantity == 0) {
										passToAnotherButton.setVisibility(View.GONE);
									}
								}
							}
							
							final DialogEntrancesPassed ff = new DialogEntrancesPassed(ActivityTonightEntranceNew.this);
							ff.show();
							ff.dismissAfterDelay(2000);
						}
					});
				}
			};
			
			timer.schedule(myTimerTask, 400);
		}
		
	}
	
	@Subscribe
	public void handleNetworkStatusChanged(Constants.NetworkStatusChanged notification) {
		frameNoConnection.setVisibility(notification.connected ? View.GONE : View.VISIBLE);
	}
	
	@Subscribe
	public void handleEntrancesRedeemed(Constants.LocalNotificationShowEntrancesRedeemed notification) {
		EntrancesRedeemedView.create(notification, this).present();
	}
	
	@Subscribe
	public void handleHideEntrancesRedeemed(Constants.LocalNotificationHideEntrancesRedeemed notification) {
		if (notification.idVenue == idVenue) {
			close(null);
		}
	}
	
}
