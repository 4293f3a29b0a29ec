package bj.aiwibi.livreur;

public final class BuildConfig {
  public static final String APPLICATION_ID = "bj.aiwibi.livreur";
  public static final boolean DEBUG = false;
  public static final String BUILD_TYPE = "release";
  public static final String VERSION_NAME = "1.3.0";
  public static final int VERSION_CODE = 4;

  public static final boolean REAL_SERVERS = true;

  /** URL de l'API. */
  public static final String API_BASE_URL = "https://delivery-api.example/api/v1/";

  /** Manifeste de mise à jour. */
  public static final String UPDATE_MANIFEST_URL =
      "https://updates-host.example/app/livreur-version.json";

  /** Firebase (push). */
  public static final String FCM_PROJECT_ID = "";
  public static final String FCM_APP_ID = "";
  public static final String FCM_API_KEY = "";
  public static final String FCM_SENDER_ID = "";
}
