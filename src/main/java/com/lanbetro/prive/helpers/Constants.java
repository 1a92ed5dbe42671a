package com.lanbetro.prive.helpers;

import android.graphics.drawable.Drawable;
import android.util.Patterns;

import com.lanbetro.prive.AppDelegate;

import java.io.IOException;
import java.io.InputStream;

/**
 * Addresses and keys of the chosen environment, the push types, and the events posted on the bus.
 */
public class Constants {

    public enum EnvironmentType {
        DEVELOPMENT, STAGING, RELEASE;

        /**
         * The value stored under the "chosenEnvType" preference.
         */
        public static int toInteger(EnvironmentType type) {
            switch (type) {
                case DEVELOPMENT:
                    return 0;
                case STAGING:
                    return 1;
                default:
                    return 2;
            }
        }

        /**
         * Reverse of toInteger; an unknown value falls back to the build's environment.
         */
        public static EnvironmentType fromInteger(int value) {
            switch (value) {
                case 0:
                    return DEVELOPMENT;
                case 1:
                    return STAGING;
                case 2:
                    return RELEASE;
                default:
                    return GlobalEnvironment;
            }
        }

        /**
         * Part of the local store's name, so every environment keeps its own data.
         */
        public static String toString(EnvironmentType type) {
            switch (type) {
                case DEVELOPMENT:
                    return "development";
                case STAGING:
                    return "staging";
                default:
                    return "release";
            }
        }
    }

    /**
     * The build's environment. Development and staging builds show the environment switch.
     */
    public static EnvironmentType GlobalEnvironment = EnvironmentType.DEVELOPMENT;
    public static EnvironmentType ChosenEnvironment = GlobalEnvironment;

    public static String APIBaseURL;
    public static String ImagesBaseURL;
    public static String WebSocketsURL;

    public static final String OAUTH_CLIENT_ID = "prive-android";
    public static final String StripeToken = "pk_test_prive";
    public static final String PACKAGE_NAME = "com.lanbetro.prive";

    /**
     * The one place that names the server: the backend on this machine.
     */
    private static final String SERVER_HOST = "127.0.0.1";
    private static final int SERVER_HTTP_PORT = 18080;
    private static final int SERVER_WEBSOCKET_PORT = 18081;

    /**
     * Sets the addresses for ChosenEnvironment. Request paths are appended to APIBaseURL as they
     * are ("auth/login/"), image paths after a "/" (ImagesBaseURL + "/" + path). Development,
     * staging and release are all served by the backend on this machine, so the chosen environment
     * only tells the local stores apart.
     */
    public static void setupEnvironment() {
        String httpBase = "http://" + SERVER_HOST + ":" + SERVER_HTTP_PORT;
        APIBaseURL = httpBase + "/api/";
        ImagesBaseURL = httpBase + "/images";
        WebSocketsURL = "ws://" + SERVER_HOST + ":" + SERVER_WEBSOCKET_PORT + "/";
    }

    public enum PushTypes {
        Classic("classic"),
        ReceivedFreeSharedOrder("received_free_shared_order"),
        VenueEntrancesBecameAvailable("venue_entrances_became_available");

        private final String value;

        PushTypes(String value) {
            this.value = value;
        }

        /**
         * The "type" value of the push data.
         */
        public String getValue() {
            return value;
        }
    }

    /**
     * True when the app bundles the file under assets/, e.g. "images/region7.jpg".
     */
    public static boolean isAssetExists(String assetPath) {
        try {
            InputStream stream = AppDelegate.getAppContext().getAssets().open(assetPath);
            stream.close();
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    public static boolean isValidEmail(String email) {
        return email != null && Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    // Bus events

    public static class NetworkStatusChanged {
        public boolean connected;
    }

    public static class LocalNotificationShowEntrancesRedeemed {
        public int idVenue;
        public String name;
        public String city;
        public int quantity;
    }

    public static class LocalNotificationHideEntrancesRedeemed {
        public int idVenue;
    }

    public static class LocalNotificationSharedOrder {
        public String idOrder;
    }

    public static class LocalNotificationVenueEntrancesBecameAvailable {
        public Integer idVenue;
    }

    public static class LocalNotificationRegionChanged {
        public String regionName;
        public int regionId;
        public Drawable regionImage;
    }

    public static class LocalNotificationCountryChanged {
        public String countryCode;
    }

    public static class RemoveSelectedContactEvent {
        public ParsedContact contactCard;

        public RemoveSelectedContactEvent(ParsedContact contact) {
            this.contactCard = contact;
        }
    }
}
