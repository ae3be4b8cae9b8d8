package com.norvefen.rehla;

public final class R {
    private R() {}

    public static final class drawable {
        public static int bg_info_card = 2131165263;
        public static int ic_stat = 2131165278;
        private drawable() {}
    }

    public static final class id {
        public static int alertText = 2131230779;
        public static int askCare = 2131230782;
        public static int askSpeed = 2131230783;
        public static int askTrack = 2131230784;
        public static int askTrip = 2131230785;
        public static int changedButton = 2131230792;
        public static int engineText = 2131230808;
        public static int gauge = 2131230813;
        public static int limit100 = 2131230824;
        public static int limit120 = 2131230825;
        public static int limit40 = 2131230826;
        public static int limit60 = 2131230827;
        public static int limit80 = 2131230828;
        public static int limitAsk = 2131230829;
        public static int limitLater = 2131230830;
        public static int limitLockButton = 2131230831;
        public static int limitText = 2131230832;
        public static int lockButton = 2131230837;
        public static int mediaBar = 2131230838;
        public static int mediaNext = 2131230839;
        public static int mediaPlay = 2131230840;
        public static int mediaPrev = 2131230841;
        public static int mediaTitle = 2131230842;
        public static int oilEngine = 2131230853;
        public static int oilGear = 2131230854;
        public static int papersButton = 2131230856;
        public static int pipaButton = 2131230858;
        public static int placeText = 2131230859;
        public static int questions = 2131230862;
        public static int road = 2131230867;
        public static int settingsButton = 2131230883;
        public static int setupBanner = 2131230884;
        public static int tripText = 2131230921;
        public static int tripsButton = 2131230922;
        private id() {}
    }

    public static final class layout {
        public static int activity_dashboard = 2131427356;
        private layout() {}
    }

    public static final class string {
        public static int app_name = 2131492892;
        public static int ask_care = 2131492893;
        public static int ask_speed = 2131492894;
        public static int ask_track = 2131492895;
        public static int ask_trip = 2131492896;
        public static int car_papers = 2131492904;
        public static int car_scene = 2131492905;
        public static int changed_done = 2131492906;
        public static int changed_part = 2131492907;
        public static int changed_yes = 2131492908;
        public static int engine_key = 2131492909;
        public static int engine_off = 2131492910;
        public static int engine_on = 2131492911;
        public static int enter = 2131492912;
        public static int fix_lost = 2131492913;
        public static int forgot = 2131492914;
        public static int kmh = 2131492915;
        public static int later = 2131492916;
        public static int limit_ask = 2131492917;
        public static int limit_city = 2131492918;
        public static int limit_lock = 2131492919;
        public static int limit_locked = 2131492920;
        public static int limit_locked_toast = 2131492921;
        public static int limit_owner = 2131492922;
        public static int limit_place = 2131492923;
        public static int limit_road = 2131492924;
        public static int limit_unlock = 2131492925;
        public static int limit_unlocked_toast = 2131492926;
        public static int maps_choose = 2131492927;
        public static int maps_not_set = 2131492928;
        public static int maps_pick_title = 2131492929;
        public static int media_choose = 2131492930;
        public static int media_label = 2131492931;
        public static int media_not_set = 2131492932;
        public static int media_open_fail = 2131492933;
        public static int media_pick_empty = 2131492934;
        public static int media_pick_title = 2131492935;
        public static int media_saved = 2131492936;
        public static int no_trips = 2131492937;
        public static int odo_line = 2131492938;
        public static int oil_engine_short = 2131492939;
        public static int oil_gear_short = 2131492940;
        public static int osm_credit = 2131492941;
        public static int owner = 2131492942;
        public static int pin_hint = 2131492943;
        public static int pin_locked = 2131492944;
        public static int pin_not_sent = 2131492945;
        public static int pin_sent = 2131492946;
        public static int pin_wrong = 2131492947;
        public static int pipa = 2131492948;
        public static int place = 2131492949;
        public static int say_no_mail = 2131492950;
        public static int say_no_part = 2131492951;
        public static int say_no_trip = 2131492952;
        public static int say_part = 2131492953;
        public static int say_speed = 2131492954;
        public static int say_tracking = 2131492955;
        public static int say_trip = 2131492956;
        public static int settings = 2131492958;
        public static int settings_title = 2131492959;
        public static int setup_needed = 2131492960;
        public static int trip_closed = 2131492962;
        public static int trip_end_point = 2131492963;
        public static int trip_gap = 2131492964;
        public static int trip_open = 2131492965;
        public static int trip_point_link = 2131492966;
        public static int trip_row = 2131492967;
        public static int trip_start_point = 2131492968;
        public static int trips = 2131492969;
        public static int voice_missing = 2131492970;
        public static int waiting_fix = 2131492971;
        public static int warn_limit = 2131492972;
        public static int warn_section = 2131492973;
        public static int warn_stop = 2131492974;
        private string() {}
    }

    public static final class style {
        public static int Theme_Rehla = 2131558666;
        private style() {}
    }
}
