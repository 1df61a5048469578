package com.telravio.eduportlms;

/**
 * The "bookmark" item of the bottom navigation: the subjects of the default course, as on home; a
 * subject opens its bookmarked chapters in SubjectBookmarkActivity.
 */
public class BookmarksActivity extends MainActivity {

    @Override
    protected int getLayout() {
        // The layout must hold the rvSubject and bottomNavigationView views that
        // MainActivity.onCreate looks up.
        return R.layout.activity_bookmarks;
    }

    @Override
    protected Class<?> getSubjectScreen() {
        return SubjectBookmarkActivity.class;
    }
}
