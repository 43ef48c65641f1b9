package top.caldaza.hxtp.ui;

import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import top.caldaza.hxtp.AppTestBase;
import top.caldaza.hxtp.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class SampleActivityTest extends AppTestBase {

    @Test
    public void opensWithTitleAndGoesBack() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SampleActivity.class);
        SampleActivity sample = Robolectric.buildActivity(SampleActivity.class, intent).setup().get();
        assertEquals("我的订单", ((TextView) sample.findViewById(R.id.title)).getText().toString());
        sample.findViewById(R.id.to_back).performClick();
        assertTrue(sample.isFinishing());
    }
}
