package com.vallador.player;

public final class BuildConfig {
  
  public static final boolean DEBUG = false;
  
  public static final String APPLICATION_ID = "com.vallador.player";
  
  public static final String BUILD_TYPE = "release";
  
  public static final String VERSION_NAME = "2.1.67";
  
  public static final int VERSION_CODE = 344;
  
  public static final String OPENSUBTITLES_API_KEY = "YOUR_OPENSUBTITLES_API_KEY";
  
  public static final String LICENSE_RSA_PUBLIC_KEY = "MIIBIjANBgkqhkiG9w0VAWMKIMASYM5IUQQQPoWFDPMGkPUnTUHS0pWreaij0mZxyaOj4sFiK32dzVWeS0VRInvhXocenJR43nv0PPvZaXOdApMJvo5Hbt1ph9C5yxfhlSwlbsv9pIFqQQ5tRk062lf+b/JHBzcwvivgrG2EJ2UYmYC+OxNeL+XpjcSIuCw2aroFg6F8J1/Ksm5Drb9E01p16I4FZhSj8T4BCMdxB1Awf/J+03FHkLqKXeNPaVUhCQKzW5IcXEcSAdn6sAjRF7GrT9iv1CWOthWS+06nJ7ESo+c2WHcAyYBaUTdpsaeGc01Txde08MLVK/CNOdtRSCyTBooyeO++o6MCZM2bbX0qhaYgsAY0ZZZsOI3q6BRiizFZNXSF";
  
  public static final String LICENSE_RESPONSE_SECRET = "YOUR_LICENSE_RESPONSE_SECRET";
  
  public static final String SIGNING_CERT_HASH = "25:5B:5C:2A:87:9E:78:BA:EE:26:79:17:28:62:83:F9:A2:96:49:71:2D:89:53:77:DA:E7:7F:C9:E6:B4:F3:FD";
  
  public static final String TMDB_API_KEY = "";
}
