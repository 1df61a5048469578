/*
 * Keeps the signed-in user's session and app settings in one private SharedPreferences file, so
 * they survive restarts. The constructor opens that file and creates one Editor that every write
 * method reuses; each writer puts its values and calls commit, so the change is written before the
 * method returns. Readers go straight to the preferences and fall back to a per-key default when
 * nothing was stored. createLoginSession sets the login flag that isLoggedIn and checkLogin test,
 * and logoutUser wipes the whole file before checkLogin opens SignInActivity. A separate group of
 * keys holds one most recently watched video, written by addRecentVideo and reset by deleteRecent.
 */
package com.telravio.eduportlms.helper;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.telravio.eduportlms.SignInActivity;

import java.util.HashMap;

public class SessionManager {

    SharedPreferences pref;
    /**
     * A single editor is shared by all writers, so puts made by one method stay pending in it
     * until the next commit, whichever method calls it.
     */
    SharedPreferences.Editor editor;
    Context _context;
    /**
     * The preferences file is readable only by this app.
     */
    int PRIVATE_MODE = Context.MODE_PRIVATE;

    /**
     * Every key below lives in this one file, which is why the clear in logoutUser removes all of
     * them together.
     */
    private static final String PREF_NAME = "EduPortPref";
    /**
     * Written as true only by createLoginSession; when the key is absent, isLoggedIn reads false.
     */
    private static final String IS_LOGIN = "IsLoggedIn";

    /**
     * Public so callers can use the same strings as keys into the map from getUserDetails.
     */
    public static final String KEY_NAME = "name";
    public static final String KEY_EMAIL = "email";
    public static final String KEY_PHONE = "phone";
    public static final String CITY = "city";
    public static final String REGION = "region";
    public static final String ZIP= "zip";


    public static final String KEY_RELOAD = "reload";

    public static final String KEY_ACCESS = "access";
    public static final String KEY_REFRESH = "refresh";
    public static final String KEY_DRF_TOKEN = "drf_token";
    public static final String KEY_DEFAULT_COURSE = "default_course";
    public static final String KEY_DEFAULT_COURSE_TITLE = "default_course_title";
    public static final String KEY_PRIMARY_COLOR = "primary_color";
    public static final String KEY_SECONDARY_COLOR = "secondary_color";

    /**
     * The RE_ keys describe a single recent video; each addRecentVideo call overwrites the
     * previous one rather than keeping a list.
     */
    public static final String IS_RECENT = "is_recent";
    public static final String RE_ID = "re_id";
    public static final String RE_CHAPTER_ID = "re_chapter_ID";
    public static final String RE_TITLE = "re_title";
    public static final String RE_CHAPTER_TITLE = "re_chapter_title";
    public static final String RE_SUBJECT_TITLE = "re_subject_title";
    public static final String RE_DURATION = "re_duration";
    public static final String RE_PROGRESS = "re_progress";

    public final static  String KEY_DYNAMIC_LINK = "dynamic_link";
    public final static  String KEY_GENDER = "gender";
    public final static  String KEY_ADDRESS = "address";

    public static final String KEY_STUDENT_ID = "student_id";
    public static final String MENTOR_PHONE = "mentor_phone_number";
    public static final String PLAYER = "player";

    public static final String REFERRAL_ID = "referral_id";

    public static final String DEFAULT_SUB = "default_sub";
    public static final String FREE_ASSIST = "free_assist";

    public static final String AD_ID = "ad_id";

    /**
     * The file and its editor are opened once here, and the context is kept so checkLogin can
     * start the sign-in screen.
     */
    public SessionManager(Context context) {
        this._context = context;
        pref = _context.getSharedPreferences(PREF_NAME, PRIVATE_MODE);
        editor = pref.edit();
    }

    /**
     * All profile fields, the token and the login flag go out in one commit, so isLoggedIn turns
     * true together with the rest. Keys not passed here, such as the access token or colors, keep
     * their earlier values.
     */
    public void createLoginSession(String drf_token, String name, String email, String phone, String dynamic_link, String gender, String address, String student_id){
        editor.putBoolean(IS_LOGIN, true);

        editor.putString(KEY_NAME, name);
        editor.putString(KEY_EMAIL, email);
        editor.putString(KEY_PHONE, phone);
        editor.putString(KEY_DRF_TOKEN, drf_token);
        editor.putString(KEY_DYNAMIC_LINK, dynamic_link);
        editor.putString(KEY_GENDER, gender);
        editor.putString(KEY_ADDRESS, address);
        editor.putString(KEY_STUDENT_ID, student_id);
        editor.commit();
    }
    /**
     * Overwrites the single recent-video slot and raises IS_RECENT so isRecent reports true;
     * duration and progress are stored as ints for getReDuration and getReProgress.
     */
    public void addRecentVideo(String id, String chapter_id, String title, String chapter_title, String sub_title, int duration, int progress){
        editor.putBoolean(IS_RECENT, true);
        editor.putString(RE_ID, id);
        editor.putString(RE_CHAPTER_ID, chapter_id);
        editor.putString(RE_TITLE, title);
        editor.putString(RE_CHAPTER_TITLE, chapter_title);
        editor.putString(RE_SUBJECT_TITLE, sub_title);
        editor.putInt(RE_DURATION, duration);
        editor.putInt(RE_PROGRESS, progress);
        editor.commit();
    }
    /**
     * Resets the slot to exactly the defaults its getters use (empty strings, 1 for duration and
     * progress), so a cleared slot reads the same as one that was never written.
     */
    public void deleteRecent(){
        editor.putBoolean(IS_RECENT, false);
        editor.putString(RE_ID, "");
        editor.putString(RE_CHAPTER_ID, "");
        editor.putString(RE_TITLE, "");
        editor.putString(RE_CHAPTER_TITLE, "");
        editor.putString(RE_SUBJECT_TITLE, "");
        editor.putInt(RE_DURATION, 1);
        editor.putInt(RE_PROGRESS, 1);
        editor.commit();
    }

    /**
     * Does nothing while the login flag is set; otherwise it starts SignInActivity from the stored
     * context.
     */
    public void checkLogin(){
        if(!this.isLoggedIn()){
            Intent i = new Intent(_context, SignInActivity.class);
            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // NEW_TASK lets startActivity work when the stored context is not an Activity, such as
            // an application context.
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            _context.startActivity(i);
        }
    }

    /**
     * Builds a new map keyed by the KEY_ constants; a key never stored maps to null here, unlike
     * the single-value getters, which return an empty string. The token is not in the map; read it
     * with getDrfToken.
     */
    public HashMap<String, String> getUserDetails(){
        HashMap<String, String> user = new HashMap<String, String>();
        user.put(KEY_NAME, pref.getString(KEY_NAME, null));
        user.put(KEY_EMAIL, pref.getString(KEY_EMAIL, null));
        user.put(KEY_PHONE, pref.getString(KEY_PHONE, null));
        user.put(KEY_DYNAMIC_LINK, pref.getString(KEY_DYNAMIC_LINK, null));
        user.put(KEY_GENDER, pref.getString(KEY_GENDER, null));
        user.put(KEY_ADDRESS, pref.getString(KEY_ADDRESS, null));
        user.put(KEY_STUDENT_ID, pref.getString(KEY_STUDENT_ID, null));
        return user;
    }

    /**
     * clear removes every key in the file, including the recent video, colors and default course,
     * not only the login data. Because IS_LOGIN is then absent, the following checkLogin always
     * opens the sign-in screen.
     */
    public void logoutUser(){
        editor.clear();
        editor.commit();
        checkLogin();
    }

    /**
     * Returns an empty string when no token is stored, for example after logoutUser.
     */
    public String getDrfToken(){
        return pref.getString(KEY_DRF_TOKEN,"");
    }

    public void setDrfToken(String drf_token){
        editor.putString(KEY_DRF_TOKEN,drf_token);
        editor.commit();
    }

    public boolean isLoggedIn(){
        return pref.getBoolean(IS_LOGIN, false);
    }

    public String getKeyAccess() {
        return pref.getString(KEY_ACCESS,"");
    }
    public  String getKeyRefresh() {
        return pref.getString(KEY_REFRESH,"");
    }

    public void setKeyAccess(String access) {
        editor.putString(KEY_ACCESS, access);
        editor.commit();
    }

    public String getKeyDefaultCourse() {
        return pref.getString(KEY_DEFAULT_COURSE,"");
    }
    public void setKeyName(String name) {
        editor.putString(KEY_NAME, name);
        editor.commit();
    }

    /**
     * Id, name and gender are written in one commit; email, address and the other keys keep their
     * values.
     */
    public void updateStudent(String student_id, String name, String dob, String gender) {
        editor.putString(KEY_STUDENT_ID, student_id);
        editor.putString(KEY_NAME, name);

        editor.putString(KEY_GENDER, gender);
        editor.commit();
    }
    public void updateAccount(String email, String address) {
        editor.putString(KEY_EMAIL, email);
        editor.putString(KEY_ADDRESS, address);

        editor.commit();
    }
    public String getKeyName() {
        return pref.getString(KEY_NAME,"");
    }

    public String getStudentId() {
        return pref.getString(KEY_STUDENT_ID,"");
    }

    public void setKeyDefaultCourse(String default_course) {
        editor.putString(KEY_DEFAULT_COURSE, default_course);
        editor.commit();
    }
    public void setKeyDefaultCourseTitle(String default_course_title) {
        editor.putString(KEY_DEFAULT_COURSE_TITLE, default_course_title);
        editor.commit();
    }
    public String getKeyDefaultCourseTitle() {
        return pref.getString(KEY_DEFAULT_COURSE_TITLE,"");
    }

    public void setDefaultColor(String primary_color, String secondary_color){
        editor.putString(KEY_PRIMARY_COLOR, primary_color);
        editor.putString(KEY_SECONDARY_COLOR, secondary_color);
        editor.commit();
    }
    public String getPrimaryColor() {
        return pref.getString(KEY_PRIMARY_COLOR,"");
    }
    public String getSecondaryColor() {
        return pref.getString(KEY_SECONDARY_COLOR,"");
    }
    /**
     * Reads the same key with the same default as getKeyName.
     */
    public String getName(){ return pref.getString(KEY_NAME,""); }

    public void setReload(boolean reload){
        editor.putBoolean(KEY_RELOAD, reload);
        editor.commit();
    }

    /**
     * Stays false until setReload(true) has been committed, and returns to false after logoutUser.
     */
    public boolean getReload(){
        return pref.getBoolean(KEY_RELOAD,false);
    }

    public boolean isRecent(){ return pref.getBoolean(IS_RECENT, false); }

    public String getReId(){ return pref.getString(RE_ID, ""); }
    public String getReChapterId(){ return pref.getString(RE_CHAPTER_ID, ""); }
    public String getReTitle(){ return pref.getString(RE_TITLE, ""); }
    public String getReChapterTitle(){ return pref.getString(RE_CHAPTER_TITLE, ""); }
    public String getReSubjectTitle(){ return pref.getString(RE_SUBJECT_TITLE, ""); }
    public int getReDuration(){ return pref.getInt(RE_DURATION, 1); }
    public int getReProgress(){ return pref.getInt(RE_PROGRESS, 1); }

    //Mentor Number
    public void setMentorPhone(String phone){
        editor.putString(MENTOR_PHONE, phone);
        editor.commit();
    }
    /**
     * When no mentor number has been stored, this returns a fixed non-empty default string instead
     * of an empty one.
     */
    public String getMentorPhone(){
        return pref.getString(MENTOR_PHONE, "910000000000");
    }

    //Dynamic Url
    public void setDynamicLink(String link){
        editor.putString(KEY_DYNAMIC_LINK, link);
        editor.commit();
    }
    public String getDynamicLink(){
        return pref.getString(KEY_DYNAMIC_LINK, "");
    }
    public void setReferralId(int referral_id){
        editor.putInt(REFERRAL_ID, referral_id);
        editor.commit();
    }
    /**
     * Returns 0 when no referral id has been stored.
     */
    public int getReferralId(){ return pref.getInt(REFERRAL_ID, 0); }
    public void setRegion(String region){
        editor.putString(REGION, region);
        editor.commit();
    }
    public String getRegion(){ return pref.getString(REGION, ""); }

    public void setZip(String zip){
        editor.putString(ZIP, zip);
        editor.commit();
    }
    public String getZip(){ return pref.getString(ZIP, ""); }

    public void setCity(String city){
        editor.putString(CITY, city);
        editor.commit();
    }
    public String getCity(){ return pref.getString(CITY, ""); }

    public void setPlayer(int player) {
        editor.putInt(PLAYER, player);
        editor.commit();
    }
    public int getPlayer() {
        // Returns 1 when no player choice has been stored.
        return pref.getInt(PLAYER, 1);
    }

    //Default Subscription
    public void setDefaultSub(int position) {
        editor.putInt(DEFAULT_SUB, position);
        editor.commit();
    }
    public int getDefaultSub() {
        // Returns 0 when no default subscription position has been stored.
        return pref.getInt(DEFAULT_SUB, 0);
    }

    //Free Assistance
    public void setFreeAssist(boolean hasAssist) {
        editor.putBoolean(FREE_ASSIST, hasAssist);
        editor.commit();
    }
    public boolean isFreeAssist() {
        return pref.getBoolean(FREE_ASSIST, false);
    }

    //Ad Id
    public void setAdId(String adId) {
        editor.putString(AD_ID, adId);
        editor.commit();
    }
    public String getAdId() {
        return pref.getString(AD_ID, "");
    }
}
