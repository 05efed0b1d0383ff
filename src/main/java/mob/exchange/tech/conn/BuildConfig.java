package mob.exchange.tech.conn;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.example.exchange";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "hitbtc";
  public static final int VERSION_CODE = 10276;
  public static final String VERSION_NAME = "3.3.2";
  public static final Boolean FREEWALLET_INTEGRATION = true;
  public static final String BACKEND_LOGIN_URL = System.getProperty("backend.login.url", "https://reg.exchange.example/");
  public static final String BACKEND_URL = System.getProperty("backend.url", "https://api.exchange.example/api/3/");
  public static final String BACKEND_WS_MARGIN_URL = System.getProperty("backend.ws.margin.url", "wss://api.exchange.example/api/3/ws/trading");
  public static final String BACKEND_WS_URL = System.getProperty("backend.ws.url", "wss://api.exchange.example/api/3/ws/public");
}
