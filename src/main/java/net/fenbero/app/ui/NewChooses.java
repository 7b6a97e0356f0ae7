/*
 * Shows the school, department and entry year held in AppConfig.userInfo, opens a separate picker
 * screen for each, and lets the user go on to Main once all three are set. The values are re-read
 * in every onResume, so anything changed while a picker screen was in front shows up on return.
 * The start button is switched on only when all three ids are positive.
 */
package net.fenbero.app.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;

import net.fenbero.app.AppConfig;
import net.fenbero.app.R;

/**
 * 选择学校、院系和入学年份
 */
public class NewChooses extends BaseActivity {
    @ViewInject(R.id.selected_school)
    private TextView selectedSchool; //已选学校
    @ViewInject(R.id.selected_department)
    private TextView selectedDepartment; //已选院系
    @ViewInject(R.id.selected_start_year)
    private TextView selectedStartYear; //已选入学年份
    @ViewInject(R.id.start_app_btn)
    private Button startAppBtn;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.new_chooses);
        // Fills the @ViewInject fields from the layout just set, so it must come after
        // setContentView; onResume relies on these fields being non-null.
        ViewUtils.inject(this);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Each value is cast to Integer, so the map must hold an Integer or nothing for these
        // keys; a missing key yields null and is shown as not selected.
        Integer schoolId = (Integer) AppConfig.userInfo.get("schoolId");
        Integer departmentId = (Integer) AppConfig.userInfo.get("departmentId");
        Integer startYear = (Integer) AppConfig.userInfo.get("startYear");

        if (schoolId != null && schoolId > 0) {
            // A positive schoolId requires schoolName to be present, since toString is called on
            // it directly; the same holds for departmentName below.
            selectedSchool.setText(AppConfig.userInfo.get("schoolName")
                    .toString());
        } else {
            selectedSchool.setText(R.string.not_selected);
        }
        if (departmentId != null && departmentId > 0) {
            selectedDepartment.setText(AppConfig.userInfo.get("departmentName")
                    .toString());
        } else {
            selectedDepartment.setText(R.string.not_selected);
        }
        if (startYear != null && startYear > 0) {
            selectedStartYear.setText(startYear + "");
        } else {
            selectedStartYear.setText(R.string.not_selected);
        }

        if (schoolId != null && schoolId > 0 && departmentId != null
                && departmentId > 0 && startYear != null && startYear > 0) {
            startAppBtn.setEnabled(true);
        }

    }

    // 返回
    public void clickBackward(View v) {
        finish();
    }

    // 选择校区
    public void clickNewChooseSchool(View v) {
        Intent intent = new Intent();
        intent.setClass(this, NewChooseSchool.class);
        startActivity(intent);
    }

    // 选择院系
    public void clickNewChooseAcademy(View v) {
        Intent intent = new Intent();
        intent.setClass(this, NewChooseDepartment.class);
        startActivity(intent);
    }

    // 选择入学年份
    public void clickNewChooseStartYear(View v) {
        Intent intent = new Intent();
        intent.setClass(this, NewChooseStartYear.class);
        startActivity(intent);
    }

    // 开始App
    public void clickStartApp(View v) {
        Intent intent = new Intent();
        intent.setClass(this, Main.class);
        startActivity(intent);
        // Closing this screen keeps it out of the back stack behind Main.
        finish();
    }
}
