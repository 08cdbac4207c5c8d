package de.renrator.iidservice;

public final class R
{
    private R() {}

    public static final class color
    {
        public static final int black = 2131034145;
        public static final int colorAccent = 2131034158;
        public static final int colorPrimary = 2131034159;
        public static final int colorPrimaryDark = 2131034160;
        public static final int mss = 2131034674;
        public static final int mss_yellow = 2131034675;
        public static final int purple_200 = 2131034741;
        public static final int purple_500 = 2131034742;
        public static final int purple_700 = 2131034743;
        public static final int teal_200 = 2131034756;
        public static final int teal_700 = 2131034757;
        public static final int warning = 2131034760;
        public static final int white = 2131034761;

        private color() {}
    }

    public static final class drawable
    {
        public static final int apptitle_white_transparent = 2131165303;
        public static final int icon_iidservice = 2131165331;
        public static final int iid_service_icon = 2131165332;
        public static final int iid_service_icon2 = 2131165333;
        public static final int logo = 2131165334;
        public static final int logo_white = 2131165335;
        public static final int mss_icon_white = 2131165357;

        private drawable() {}
    }

    public static final class id
    {
        public static final int bleDevice_TextMac = 2131230812;
        public static final int bleDevice_TextName = 2131230813;
        public static final int bleDevice_TextRssi = 2131230814;
        public static final int bleDevice_rssiTitle = 2131230815;
        public static final int btDevice_TextMac = 2131230822;
        public static final int btDevice_TextName = 2131230823;
        public static final int buttonStart = 2131230825;
        public static final int buttonStop = 2131230826;
        public static final int buttonTestReader = 2131230827;
        public static final int buttonTestVersion = 2131230828;
        public static final int layoutRunning = 2131230959;
        public static final int main_appTitleImage = 2131230969;
        public static final int settings_checkBoxUseApiKey = 2131231117;
        public static final int settings_editTextServiceApiKey = 2131231118;
        public static final int settings_editTextServicePortNumber = 2131231119;
        public static final int settings_image = 2131231120;
        public static final int settings_layoutBtDevices = 2131231121;
        public static final int settings_layoutParameters = 2131231122;
        public static final int settings_layoutServiceParameters = 2131231123;
        public static final int settings_listViewBtDevices = 2131231124;
        public static final int settings_progressBarBleScan = 2131231125;
        public static final int settings_radioBle = 2131231126;
        public static final int settings_radioBtClassic = 2131231127;
        public static final int settings_radioGroupInterfaceType = 2131231128;
        public static final int settings_radioGroupPortType = 2131231129;
        public static final int settings_radioHf = 2131231130;
        public static final int settings_radioUhf = 2131231131;
        public static final int settings_radioUsb = 2131231132;
        public static final int settings_scrollBtDevicesRootLayout = 2131231133;
        public static final int settings_scrollViewBtDevices = 2131231134;
        public static final int settings_separator1 = 2131231135;
        public static final int settings_separator2 = 2131231136;
        public static final int settings_textLocationDisabled = 2131231137;
        public static final int settings_textViewBackgroundTop = 2131231138;
        public static final int settings_textViewBtStatus = 2131231139;
        public static final int settings_textViewInterfaceType = 2131231140;
        public static final int settings_textViewPortType = 2131231141;
        public static final int settings_textViewServicePortNumber = 2131231142;
        public static final int settings_textViewTitle = 2131231143;
        public static final int textViewServiceOutput = 2131231203;
        public static final int textViewServiceStatus = 2131231204;

        private id() {}
    }

    public static final class layout
    {
        public static final int activity_main = 2131427356;
        public static final int item_bledevice = 2131427373;
        public static final int item_btpaireddevice = 2131427374;

        private layout() {}
    }

    public static final class string
    {
        public static final int app_name = 2131623964;
        public static final int button_test = 2131623972;
        public static final int button_testReader = 2131623973;
        public static final int location_disabled = 2131623986;
        public static final int notification_text = 2131624082;
        public static final int notification_ticker = 2131624083;
        public static final int notification_title = 2131624084;
        public static final int preference_file_key = 2131624090;
        public static final int prefkey_apiKeyValue = 2131624091;
        public static final int prefkey_interfacetype = 2131624092;
        public static final int prefkey_mac = 2131624093;
        public static final int prefkey_portname = 2131624094;
        public static final int prefkey_porttype = 2131624095;
        public static final int prefkey_serviceStarted = 2131624096;
        public static final int prefkey_serviceportnum = 2131624097;
        public static final int prefkey_systemmask = 2131624098;
        public static final int prefkey_useApiKey = 2131624099;
        public static final int settings_ble = 2131624104;
        public static final int settings_blescan = 2131624105;
        public static final int settings_btClassic = 2131624106;
        public static final int settings_btpaired = 2131624107;
        public static final int settings_defaultApiKey = 2131624108;
        public static final int settings_defaultPortNumber = 2131624109;
        public static final int settings_hf = 2131624110;
        public static final int settings_interfaceType = 2131624111;
        public static final int settings_portNumber = 2131624112;
        public static final int settings_porttype = 2131624113;
        public static final int settings_uhf = 2131624114;
        public static final int settings_usb = 2131624115;
        public static final int settings_useApiKey = 2131624116;
        public static final int start_service = 2131624119;
        public static final int status_running = 2131624121;
        public static final int status_starting = 2131624122;
        public static final int status_stopped = 2131624123;
        public static final int status_stopping = 2131624124;
        public static final int stop_service = 2131624125;

        private string() {}
    }

    public static final class style
    {
        public static final int AppTheme = 2131689481;
        public static final int WindowTitleBackground = 2131690566;

        private style() {}
    }

    public static final class xml
    {
        public static final int backup_rules = 2131820544;
        public static final int data_extraction_rules = 2131820545;
        public static final int network_security_config = 2131820546;

        private xml() {}
    }
}
