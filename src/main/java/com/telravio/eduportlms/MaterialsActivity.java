package com.telravio.eduportlms;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.telravio.eduportlms.adapter.MaterialAdapter;
import com.telravio.eduportlms.listener.OnItemClickListenerSubject;
import com.telravio.eduportlms.model.Subject;

/**
 * The "solution" item of the bottom navigation: the subjects of the default course as material rows;
 * a subject opens SubjectActivity.
 */
public class MaterialsActivity extends MainActivity {

    @Override
    protected int getLayout() {
        return R.layout.activity_materials;
    }

    @Override
    protected RecyclerView.Adapter<?> getSubjectAdapter() {
        // Set here because MainActivity calls this hook right after finding rvSubject: one column
        // of rows instead of home's two-column grid.
        rvSubject.setLayoutManager(new LinearLayoutManager(getApplicationContext()));
        return new MaterialAdapter(subjects, getApplicationContext(), new OnItemClickListenerSubject() {
            @Override
            public void onItemClick(Subject item) {
                openSubject(item);
            }
        });
    }
}
