/*
 * Holds the server addresses used by the app's network calls, as public static fields. Each
 * endpoint string is built once, when the class is initialized, by joining URL_ROOT with a fixed
 * path. Reassigning URL_ROOT at run time therefore leaves the endpoint fields as they were. All
 * fields except GPS_REQUEST are non-final, so any code can reassign them.
 */
package com.telravio.eduportlms.app;

public class AppConfig {
    /**
     * Not derived from URL_ROOT, so the eduport.url_root property does not move it; file addresses
     * keep this host unless the field itself is reassigned.
     */
    public static String URL_FILE_ROOT = "https://storage.example/files";
    /**
     * Each endpoint below is this root plus a path that ends in a slash. Keep the trailing slash
     * when adding one, so the new URL matches the others. The system property eduport.url_root
     * points it at another server, such as the stand-in of stubs/server.
     */
    public static String URL_ROOT = System.getProperty("eduport.url_root", "https://api.example");
    public static String URL_OTP_SIGNUP = URL_ROOT + "/api/v1/otp/signup/";
    public static String URL_SIGNUP_VERIFY = URL_ROOT + "/api/v1/otp/signup/verify/";
    public static String URL_FIREBASE_LOGIN = URL_ROOT + "/api/v1/firebase/login/";
    public static String URL_FIREBASE_SIGNUP = URL_ROOT + "/api/v1/firebase/signup/";
    public static String URL_OTP_LOGIN = URL_ROOT + "/api/v1/otp/login/";
    public static String URL_CHECK_LOGIN = URL_ROOT + "/api/v1/check/login/";
    public static String URL_LOGIN_VERIFY = URL_ROOT + "/api/v1/otp/login/verify/";
    public static String URL_HOME = URL_ROOT + "/api/v1/course/subjects/";
    /**
     * Unlike the other endpoints, this path has no /v1 segment under /api.
     */
    public static String URL_REFRESH_TOKEN = URL_ROOT + "/api/token/refresh/";
    public static String URL_COURSES = URL_ROOT + "/api/v1/courses/";
    public static String URL_SUBJECT = URL_ROOT + "/api/v1/single/subject/";
    public static String URL_CHAPTER = URL_ROOT + "/api/v1/single/chapter/";
    public static String URL_CHAPTER_QUIZZES = URL_ROOT + "/api/v1/chapter/quizzes/";
    public static String URL_LESSON_QUIZZES = URL_ROOT + "/api/v1/lesson/quizzes/";
    public static String URL_EXAMS = URL_ROOT + "/api/v1/exams/";
    public static String URL_TRIGGER_BOOKMARK = URL_ROOT + "/api/v1/trigger/bookmark/";
    public static String URL_SUBJECT_BOOKMARKS = URL_ROOT + "/api/v1/subject/bookmarks/";
    public static String URL_CHAPTER_BOOKMARKS = URL_ROOT + "/api/v1/chapter/bookmarks/";
    public static String URL_LESSON_PROGRESS = URL_ROOT + "/api/v1/lesson/progress/";
    public static String URL_CHAPTER_QUIZ_QUESTIONS = URL_ROOT + "/api/v1/chapter/quiz/questions/";
    public static String URL_CHAPTER_QUIZ_SUBMIT = URL_ROOT + "/api/v1/chapter/quiz/submit/";
    public static String URL_LESSON_QUIZ_QUESTIONS = URL_ROOT + "/api/v1/lesson/quiz/questions/";
    public static String URL_LESSON_QUIZ_SUBMIT = URL_ROOT + "/api/v1/lesson/quiz/submit/";
    public static String URL_EXAM_QUIZ_QUESTIONS = URL_ROOT + "/api/v1/exam/quiz/questions/";
    public static String URL_EXAM_QUIZ_SUBMIT = URL_ROOT + "/api/v1/exam/quiz/submit/";
    public static String URL_EXAM_SCORES = URL_ROOT + "/api/v1/exam/scores/";
    public static String URL_COMPLETE_PROFILE = URL_ROOT + "/api/v1/complete/profile/";
    public static String URL_CREATE_STUDENT = URL_ROOT + "/api/v1/create/student/";
    public static String URL_UPDATE_STUDENT = URL_ROOT + "/api/v1/update/student/";
    public static String URL_USER_STUDENTS = URL_ROOT + "/api/v1/user/students/";
    public static String URL_SET_PRIMARY_STUDENT = URL_ROOT + "/api/v1/set/primary/student/";
    public static String URL_UPDATE_ACCOUNT = URL_ROOT + "/api/v1/update/account/";
    public static String URL_CHAPTER_QUIZ_ANSWER = URL_ROOT + "/api/v1/chapter/quiz/answer/";
    public static String URL_ADD_TIMELINE = URL_ROOT + "/api/v1/add/timeline/";
    public static String URL_GET_STREAM = URL_ROOT + "/api/v1/get/stream/";
    public static String URL_SET_SYLLABUS = URL_ROOT + "/api/v1/set/syllabus/";
    public static String URL_PROFILE_TIMELINE = URL_ROOT + "/api/v1/profile/timeline/";
    public static String URL_OTP_RESEND = URL_ROOT + "/api/v1/otp/resend/";
    public static String URL_REFERRALS = URL_ROOT + "/api/v1/referrals/";
    public static String URL_SCHEDULES = URL_ROOT + "/api/v1/schedules/";
    public static String URL_SCHEDULE_CONTENT = URL_ROOT + "/api/v1/schedule/content/";
    /**
     * The only endpoint built under the v2 path; the other quiz URLs above use v1.
     */
    public static String URL_CHAPTER_QUIZ = URL_ROOT + "/api/v2/chapter/quiz/";
    /**
     * The only final field, and a compile-time constant, so callers compile its value into their
     * own code instead of reading this field.
     */
    public static final int GPS_REQUEST = 1000;
}
