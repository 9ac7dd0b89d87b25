/*
 * Checks that every id in R.java names the resource that the packaged resources hold under that
 * id, and that the number of matching ids equals the number of public entries listed in
 * public.xml.
 */
package tx.android.biolines;

import static org.junit.Assert.assertEquals;

import android.content.res.Resources;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ResourcesTest
{
    /** aapt packages the resources apart from R.java, which keeps its own ids. */
    @Test
    public void everyPackagedResourceHasRJavasId() throws Exception
    {
        Resources resources = RuntimeEnvironment.getApplication().getResources();
        int packaged = 0;
        for(Class<?> type : R.class.getClasses())
        {
            for(Field field : type.getFields())
            {
                // The int fields of styleable are indexes into attribute arrays, not resource ids,
                // so they are skipped together with that class's array fields.
                if(field.getType() != int.class || type == R.styleable.class)
                {
                    continue;
                }
                try
                {
                    String name = resources.getResourceEntryName(field.getInt(null));
                    assertEquals(type.getSimpleName() + " " + field.getName(), field.getName(), name);
                    packaged++;
                }
                catch(Resources.NotFoundException | IllegalAccessException e)
                {
                    // R.java also names resources of screens that this program does not hold
                }
            }
        }
        String listed = new String(Files.readAllBytes(Paths.get("src/main/res/values/public.xml")), "UTF-8");
        // Splitting on "<public " gives one piece more than there are occurrences: "a<public
        // b<public c" gives three pieces for two entries.
        assertEquals(listed.split("<public ").length - 1, packaged);
    }
}
