// Stand-in for the Android support library's ActionBarActivity, which no registry here serves.
// It keeps only what this app calls.
package android.support.v7.app;

import android.app.Activity;

public class ActionBarActivity extends Activity
{
    public boolean supportRequestWindowFeature(int featureId)
    {
        return requestWindowFeature(featureId);
    }
}
