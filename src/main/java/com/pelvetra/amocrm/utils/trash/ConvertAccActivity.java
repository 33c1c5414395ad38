package com.pelvetra.amocrm.utils.trash;

import android.app.Activity;
import android.os.Bundle;

public class ConvertAccActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        finish();
    }
}
