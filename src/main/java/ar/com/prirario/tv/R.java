package ar.com.prirario.tv;

public final class R {
  private R() {}

  public static final class color {
    private color() {}

    public static int foco=0x7f060058;

    public static int fondo=0x7f060059;

    public static int marca=0x7f06005e;
  }

  public static final class drawable {
    private drawable() {}

    public static int banner=0x7f08004f;

    public static int boton_reproductor=0x7f080050;

    public static int ic_aviso=0x7f0800f9;

    public static int ic_frente=0x7f080103;

    public static int ic_guia=0x7f080124;

    public static int ic_info=0x7f080125;

    public static int ic_opciones=0x7f0801af;

    public static int logo=0x7f0801b9;

    public static int panel_reproductor=0x7f0801e5;
  }

  public static final class font {
    private font() {}

    public static int figtree_bold=0x7f090000;

    public static int figtree_medium=0x7f090001;

    public static int figtree_regular=0x7f090002;

    public static int figtree_semibold=0x7f090003;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher=0x7f0e0000;
  }

  public static final class raw {
    private raw() {}

    public static int isrg_root_x1=0x7f100001;
  }

  public static final class string {
    private string() {}

    public static int app_name=0x7f11001c;

    public static int gcm_defaultSenderId=0x7f11009d;

    public static int google_api_key=0x7f11009e;

    public static int google_app_id=0x7f11009f;

    public static int google_crash_reporting_api_key=0x7f1100a0;

    public static int google_storage_bucket=0x7f1100a1;

    public static int project_id=0x7f110107;
  }

  public static final class style {
    private style() {}

    public static int Tema=0x7f1200e5;

    public static int Tema_Reproductor=0x7f1200e6;
  }

  public static final class xml {
    private xml() {}

    public static int archivos=0x7f140000;

    public static int red=0x7f140001;
  }
}
