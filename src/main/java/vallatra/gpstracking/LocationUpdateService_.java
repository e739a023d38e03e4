/*
 * Subclass that runs updateLocation on BackgroundExecutor's background thread and supplies an
 * intent builder for starting the service. A throwable from the inherited updateLocation goes to
 * the default uncaught-exception handler and is not silently lost.
 */
package vallatra.gpstracking;

import android.content.Context;
import android.location.Location;

import org.androidannotations.api.BackgroundExecutor;
import org.androidannotations.api.builder.ServiceIntentBuilder;

public final class LocationUpdateService_
    extends LocationUpdateService
{


    @Override
    void updateLocation(final Location location) {
        // The call returns at once; the inherited updateLocation runs later on the executor's
        // thread.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {


            @Override
            public void execute() {
                try {
                    LocationUpdateService_.super.updateLocation(location);
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        });
    }


    /**
     * The builder targets LocationUpdateService_, so the started intents reach this subclass and
     * not the base class.
     */
    public static LocationUpdateService_.IntentBuilder_ intent(Context context) {
        return new LocationUpdateService_.IntentBuilder_(context);
    }


    public static class IntentBuilder_
        extends ServiceIntentBuilder<LocationUpdateService_.IntentBuilder_>
    {


        public IntentBuilder_(Context context) {
            super(context, LocationUpdateService_.class);
        }

    }

}
