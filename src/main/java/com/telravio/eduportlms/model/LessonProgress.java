package com.telravio.eduportlms.model;

/**
 * Progress of one lesson; ChapterActivity keeps a list of these and reads no member yet.
 */
public class LessonProgress {
}
