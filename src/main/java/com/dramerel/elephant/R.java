package com.dramerel.elephant;

public final class R {
  public static final class color {
    public static final int black = 0x7f050021;
    public static final int blue = 0x7f050022;
    public static final int colorAccent = 0x7f050030;
    public static final int colorPrimary = 0x7f050031;
    public static final int colorPrimaryDark = 0x7f050032;
    public static final int purple_200 = 0x7f0500c4;
    public static final int purple_500 = 0x7f0500c5;
    public static final int purple_700 = 0x7f0500c6;
    public static final int teal_200 = 0x7f0500d4;
    public static final int teal_700 = 0x7f0500d5;
    public static final int textColor = 0x7f0500d8;
    public static final int textColorHint = 0x7f0500d9;
    public static final int white = 0x7f0500dc;

    public static final int windowBackground = 0x7f0500dd;

    private color() {}
  }

  public static final class drawable {
    public static final int download_button = 0x7f070065;
    public static final int ic_launcher = 0x7f070069;

    public static final int ic_launcher_background = 0x7f07006a;
    public static final int ic_launcher_foreground = 0x7f07006b;
    public static final int shape_button = 0x7f070092;

    private drawable() {}
  }

  public static final class id {
    public static final int back = 0x7f080052;
    public static final int btnCreateWhom = 0x7f08005a;
    public static final int btnUploadFile = 0x7f08005b;

    public static final int btn_refresh = 0x7f08005c;
    public static final int btn_scanQR = 0x7f08005d;
    public static final int btn_setting = 0x7f08005e;
    public static final int btn_showQR = 0x7f08005f;
    public static final int btn_start = 0x7f080060;
    public static final int btn_test = 0x7f080061;
    public static final int btn_upload = 0x7f080062;
    public static final int container = 0x7f08007c;
    public static final int details_img = 0x7f080092;
    public static final int details_video = 0x7f080093;
    public static final int download = 0x7f08009b;
    public static final int download_btn = 0x7f08009c;
    public static final int et_inputText = 0x7f0800ae;
    public static final int feedback_input = 0x7f0800b3;
    public static final int iVFileItem = 0x7f0800ce;
    public static final int imageRecyclerView = 0x7f0800d6;
    public static final int lL_AppModeBlock = 0x7f0800de;
    public static final int lL_ServerStatus = 0x7f0800df;
    public static final int left_layout = 0x7f0800e4;
    public static final int left_msg = 0x7f0800e5;
    public static final int listViewFile = 0x7f0800ea;
    public static final int listViewWhom = 0x7f0800eb;
    public static final int media_detail = 0x7f080102;
    public static final int media_detail_video = 0x7f080103;
    public static final int msg_list_view = 0x7f08010e;
    public static final int privacy_policy_text_view = 0x7f080145;
    public static final int right_layout = 0x7f080150;
    public static final int right_msg = 0x7f080151;
    public static final int send = 0x7f08016e;
    public static final int send_feedback_btn = 0x7f08016f;
    public static final int show_img = 0x7f080174;
    public static final int swc_asServer = 0x7f080193;
    public static final int swc_serverSwitch = 0x7f080194;
    public static final int tVFileItem = 0x7f080196;
    public static final int tVMyName = 0x7f080197;
    public static final int tVWhomAvatar = 0x7f080198;
    public static final int tVWhomItem = 0x7f080199;
    public static final int tV_Client = 0x7f08019a;
    public static final int tV_Description = 0x7f08019b;
    public static final int tV_IP = 0x7f08019c;
    public static final int tV_Server = 0x7f08019d;
    public static final int tV_dosage = 0x7f08019e;
    public static final int tV_dosageDescription = 0x7f08019f;
    public static final int tV_logo = 0x7f0801a0;
    public static final int tV_offline = 0x7f0801a1;
    public static final int tV_serverSwitch = 0x7f0801a2;
    public static final int time = 0x7f0801c5;
    public static final int view_page = 0x7f0801db;
    public static final int whomName = 0x7f0801e1;

    private id() {}
  }

  public static final class layout {
    public static final int activity_chat = 0x7f0b001c;
    public static final int activity_chat_list = 0x7f0b001d;

    public static final int activity_client_index = 0x7f0b001e;
    public static final int activity_client_init = 0x7f0b001f;
    public static final int activity_client_setting = 0x7f0b0020;
    public static final int activity_feedback = 0x7f0b0021;
    public static final int activity_file_list = 0x7f0b0022;
    public static final int activity_init = 0x7f0b0023;
    public static final int activity_main = 0x7f0b0024;
    public static final int activity_media_detail = 0x7f0b0025;
    public static final int activity_privacy_policy = 0x7f0b0026;
    public static final int activity_server_index = 0x7f0b0027;
    public static final int file_item = 0x7f0b0039;
    public static final int imagedetail = 0x7f0b003b;
    public static final int mediadetail = 0x7f0b004a;
    public static final int msg_item = 0x7f0b004b;
    public static final int settings = 0x7f0b008b;
    public static final int waterfall_item = 0x7f0b009c;
    public static final int whom_item = 0x7f0b009d;

    private layout() {}
  }

  public static final class mipmap {
    public static final int ic_launcher = 0x7f0c0000;
    public static final int ic_launcher_round = 0x7f0c0001;

    private mipmap() {}
  }

  public static final class string {
    public static final int app_name = 0x7f0f001b;
    public static final int back = 0x7f0f001e;

    private string() {}
  }

  public static final class style {
    public static final int Theme_Elephant = 0x7f1001c5;

    private style() {}
  }

  public static final class xml {
    public static final int preferences = 0x7f120000;

    private xml() {}
  }

  private R() {}
}
