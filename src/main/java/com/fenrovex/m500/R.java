package com.fenrovex.m500;

public final class R {
  public static final class string {
    public static final int app_name=0x7f050000;
  }
  public static final class drawable {
    public static final int bg_photo=0x7f010000;
  }
  public static final class font {
    public static final int audiowide=0x7f020000;
  }
  public static final class mipmap {
    public static final int ic_launcher=0x7f030000;
  }
  public static final class raw {
    public static final int connected=0x7f040000;
    public static final int intro=0x7f040001;
  }
}
