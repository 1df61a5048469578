package com.telravio.eduportlms.model;

/**
 * One quiz of a chapter's practice list.
 */
public class Quiz {
    private String id;
    private String title;

    /**
     * The id is what QuizListActivity passes to QuizActivity as its "id" extra.
     */
    public Quiz(String id, String title){
        this.id = id;
        this.title = title;
    }

    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }
}
