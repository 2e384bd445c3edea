package app.tordevel.android;

public abstract class R$string {
    /**
     * Each field is a string resource id, not text; pass it to Context.getString or a view's
     * setText to get the words. The fields are public and not final, so they cannot be switch case
     * labels, and any reassignment changes every later lookup.
     */
    public static int about = 0x7f0c0000;
    public static int add_moment = 0x7f0c0001;
    public static int added_by = 0x7f0c0002;
    /**
     * Ids rise with the names but skip values: all_memories is 0x7f0c0003 and appearance is
     * 0x7f0c0008, so never compute a neighbour's id by adding one.
     */
    public static int all_memories = 0x7f0c0003;
    public static int appearance = 0x7f0c0008;
    public static int appearance_system_help = 0x7f0c0009;
    public static int audio = 0x7f0c000a;
    public static int audio_recording = 0x7f0c000b;
    public static int back_to_memory = 0x7f0c000c;
    public static int camera_permission = 0x7f0c0014;
    public static int cancel = 0x7f0c0015;
    public static int choose_access = 0x7f0c0016;
    public static int choose_photos = 0x7f0c0017;
    public static int choose_videos = 0x7f0c0018;
    public static int close = 0x7f0c0019;
    public static int cloud_status = 0x7f0c001c;
    public static int collaborator = 0x7f0c001d;
    public static int collaborator_help = 0x7f0c001e;
    public static int coming_soon = 0x7f0c001f;
    public static int connected_cloud = 0x7f0c0020;
    public static int continue_apple = 0x7f0c0021;
    public static int continue_email = 0x7f0c0022;
    public static int continue_google = 0x7f0c0023;
    public static int could_not_load = 0x7f0c0025;
    public static int create_invitation = 0x7f0c0026;
    public static int create_memory = 0x7f0c0027;
    public static int creator = 0x7f0c0028;
    public static int cross_platform_account = 0x7f0c0029;
    public static int current_plan = 0x7f0c002a;
    public static int daily_summary = 0x7f0c002b;
    public static int dark = 0x7f0c002c;
    public static int done = 0x7f0c002f;
    public static int download_update = 0x7f0c0030;
    public static int empty_moment = 0x7f0c0032;
    public static int end_memory = 0x7f0c0033;
    public static int ended_memory = 0x7f0c0034;
    /**
     * Another gap: ended_memory is 0x7f0c0034, then follower jumps to 0x7f0c006c.
     */
    public static int follower = 0x7f0c006c;
    public static int follower_help = 0x7f0c006d;
    public static int free_beta = 0x7f0c006e;
    public static int future_packages = 0x7f0c006f;
    public static int general = 0x7f0c0070;
    public static int invalid_invitation = 0x7f0c0073;
    public static int invitation_link = 0x7f0c0074;
    public static int invite_friends = 0x7f0c0075;
    public static int invite_people = 0x7f0c0076;
    public static int item_count = 0x7f0c0077;
    public static int join_help = 0x7f0c0078;
    public static int join_memory = 0x7f0c0079;
    public static int joining_memory = 0x7f0c007a;
    public static int later = 0x7f0c007b;
    public static int light = 0x7f0c007c;
    public static int make_editor = 0x7f0c00bf;
    public static int make_follower = 0x7f0c00c0;
    public static int manage_people = 0x7f0c00c1;
    public static int media_unavailable = 0x7f0c00c2;
    public static int memory_menu = 0x7f0c00c3;
    public static int memory_name = 0x7f0c00c4;
    public static int menu = 0x7f0c00c5;
    public static int microphone_permission = 0x7f0c00c6;
    public static int moment_count = 0x7f0c00c7;
    public static int moment_note = 0x7f0c00c8;
    public static int moment_title = 0x7f0c00c9;
    public static int moments = 0x7f0c00ca;
    public static int new_memory = 0x7f0c00cc;
    public static int new_moment = 0x7f0c00cd;
    public static int no_memories = 0x7f0c00ce;
    public static int no_memories_help = 0x7f0c00cf;
    public static int no_moments = 0x7f0c00d0;
    public static int no_moments_help = 0x7f0c00d1;
    public static int note = 0x7f0c00d3;
    public static int notification_test_help = 0x7f0c00d4;
    public static int notifications = 0x7f0c00d5;
    public static int onboarding_privacy = 0x7f0c00d6;
    public static int open_invitation = 0x7f0c00d7;
    /**
     * Names sort as text, so package_100 comes before package_25. The ids follow that order
     * (0x7f0c00d9, 0x7f0c00da, 0x7f0c00db), not the order of the numbers in the names.
     */
    public static int package_100 = 0x7f0c00d9;
    public static int package_25 = 0x7f0c00da;
    public static int package_500 = 0x7f0c00db;
    public static int paste_invitation = 0x7f0c00dc;
    public static int pause = 0x7f0c00dd;
    public static int photo = 0x7f0c00de;
    public static int plan_storage = 0x7f0c00df;
    public static int play = 0x7f0c00e0;
    public static int playing_recording = 0x7f0c00e1;
    public static int preview_recording = 0x7f0c00e2;
    public static int privacy = 0x7f0c00e3;
    public static int private_rules = 0x7f0c00e4;
    public static int profile = 0x7f0c00e5;
    public static int profile_help = 0x7f0c00e6;
    public static int ready_record = 0x7f0c00e9;
    public static int record_again = 0x7f0c00ea;
    public static int record_video = 0x7f0c00eb;
    public static int recording = 0x7f0c00ec;
    public static int recording_ready = 0x7f0c00ed;
    public static int recording_start_failed = 0x7f0c00ee;
    public static int recording_too_short = 0x7f0c00ef;
    public static int refresh_memories = 0x7f0c00f0;
    public static int rename_memory = 0x7f0c00f1;
    public static int save = 0x7f0c00f2;
    public static int save_changes = 0x7f0c00f3;
    public static int save_media_failed = 0x7f0c00f4;
    public static int save_recording = 0x7f0c00f5;
    public static int save_to_device = 0x7f0c00f6;
    public static int saved_to_device = 0x7f0c00f7;
    public static int settings = 0x7f0c00f9;
    public static int share = 0x7f0c00fa;
    public static int share_memory = 0x7f0c00fb;
    public static int sign_out = 0x7f0c00fc;
    public static int start_recording = 0x7f0c00fe;
    public static int stop_preview = 0x7f0c0103;
    public static int stop_recording = 0x7f0c0104;
    public static int storage = 0x7f0c0105;
    public static int storage_owner_help = 0x7f0c0106;
    public static int storage_usage = 0x7f0c0107;
    public static int support = 0x7f0c0108;
    public static int sync_memory = 0x7f0c010a;
    public static int sync_moment = 0x7f0c010b;
    public static int system = 0x7f0c010c;
    public static int tagline = 0x7f0c010e;
    public static int take_photo = 0x7f0c010f;
    public static int temporary_edit = 0x7f0c0111;
    public static int try_again = 0x7f0c0114;
    public static int update_available = 0x7f0c0115;
    public static int update_ready = 0x7f0c0116;
    public static int upload_queued = 0x7f0c0117;
    public static int uploading_media = 0x7f0c0118;
    public static int version = 0x7f0c0119;
    public static int video = 0x7f0c011a;
    public static int welcome = 0x7f0c011b;
    public static int write_happened = 0x7f0c011c;
    public static int your_memories = 0x7f0c011d;
    public static int your_name = 0x7f0c011e;
    public static int your_profile = 0x7f0c011f;
}
