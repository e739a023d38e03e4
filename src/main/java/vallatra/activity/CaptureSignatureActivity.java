/*
 * Collects a finger-drawn signature for one job and saves it as an image file. onCreate reads the
 * parcelled job, builds a SignaturePad in code, places it in the layout's frame and wires the
 * three buttons. The pad gathers touch strokes into one Path and raises its signed flag, which
 * saveSignature checks before it renders that path onto a bitmap and writes it out. Both ways out
 * set a result for the caller before the activity finishes, and both play the same closing
 * transition.
 */
package vallatra.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.vallatra.fleetmanager.R;

import java.io.File;
import java.io.FileOutputStream;

import vallatra.classes.Job;

/**
 * Opened from the job map's print item with the job in the "job" extra. The customer signs on a
 * pad with a finger; Save writes the signature as a PNG named after the job
 * (files/signature_{dispatchJobId}.png), returns RESULT_OK with the file path in
 * "signature_path" and closes; Clear wipes the pad; Cancel closes with RESULT_CANCELED.
 */
public class CaptureSignatureActivity extends AppCompatActivity {
    /**
     * Set in onCreate from the extra. Its dispatch job id names the output file, so saving twice
     * for the same job overwrites the earlier PNG, because FileOutputStream truncates an existing
     * file.
     */
    private Job job;
    private SignaturePad signaturePad;

    /** A white pad that draws the touch strokes in black. */
    static class SignaturePad extends View {
        /**
         * One Path holds every stroke since the last clear; each ACTION_DOWN starts a new sub-path
         * with moveTo, so lifting the finger leaves a gap instead of a joining line.
         */
        private final Path path = new Path();
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        /**
         * Raised by the first move or lift event, so even a tap (down then up) counts as signing;
         * only clear() lowers it again.
         */
        boolean signed = false;

        SignaturePad(Context context) {
            super(context);
            paint.setColor(Color.BLACK);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeJoin(Paint.Join.ROUND);
            paint.setStrokeCap(Paint.Cap.ROUND);
            paint.setStrokeWidth(5f);
            setBackgroundColor(Color.WHITE);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            canvas.drawPath(path, paint);
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            // Returning true for ACTION_DOWN is what keeps the following move and up events coming
            // to this view; other actions, such as cancel, draw nothing and report the event as
            // unhandled.
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    path.moveTo(event.getX(), event.getY());
                    break;
                case MotionEvent.ACTION_MOVE:
                case MotionEvent.ACTION_UP:
                    path.lineTo(event.getX(), event.getY());
                    signed = true;
                    break;
                default:
                    return false;
            }
            // Requests onDraw so the new segment appears at once.
            invalidate();
            return true;
        }

        void clear() {
            path.reset();
            signed = false;
            invalidate();
        }

        Bitmap toBitmap() {
            // createBitmap rejects a zero width or height, which the view has before layout, so
            // each side is raised to at least 1 pixel.
            Bitmap bitmap = Bitmap.createBitmap(Math.max(getWidth(), 1), Math.max(getHeight(), 1), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            // The view's white background is not part of the path, and a new ARGB_8888 bitmap
            // starts transparent, so white is painted first to give black lines on white.
            canvas.drawColor(Color.WHITE);
            canvas.drawPath(path, paint);
            return bitmap;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getIntent().getExtras();
        // Lets the parcelled Job be rebuilt with the app's class loader; this code expects the
        // extras to be present.
        bundle.setClassLoader(getClassLoader());
        job = bundle.getParcelable("job");

        setContentView(R.layout.activity_capture_signature);
        ((TextView) findViewById(R.id.signatureJobText)).setText("Job: " + job.getDesc());
        // Sized MATCH_PARENT in the frame, so the saved bitmap takes the frame's width and height.
        signaturePad = new SignaturePad(this);
        ((FrameLayout) findViewById(R.id.signaturePadLayout)).addView(signaturePad,
                new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

        ((Button) findViewById(R.id.signatureSaveButton)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveSignature();
            }
        });
        ((Button) findViewById(R.id.signatureClearButton)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                signaturePad.clear();
            }
        });
        ((Button) findViewById(R.id.signatureCancelButton)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Going through onBackPressed sets RESULT_CANCELED and plays the same transition
                // as the system back key.
                onBackPressed();
            }
        });
    }

    /**
     * An unsigned pad only shows a toast. A write failure shows a toast and keeps the activity
     * open with no result set, so the user can try again.
     */
    private void saveSignature() {
        if (!signaturePad.signed) {
            Toast.makeText(this, "Please sign before saving.", Toast.LENGTH_SHORT).show();
            return;
        }
        File file = new File(getFilesDir(), "signature_" + job.getDispatchJobId() + ".png");
        try {
            FileOutputStream out = new FileOutputStream(file);
            // PNG is lossless, so the quality value 100 has no effect.
            signaturePad.toBitmap().compress(Bitmap.CompressFormat.PNG, 100, out);
            out.close();
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(this, "Signature could not be saved.", Toast.LENGTH_SHORT).show();
            return;
        }
        Toast.makeText(this, "Signature saved.", Toast.LENGTH_SHORT).show();
        // The result must be set before finish() so the caller's onActivityResult receives the
        // path.
        setResult(RESULT_OK, new Intent().putExtra("signature_path", file.getAbsolutePath()));
        finish();
        // Called right after finish() so the exit uses these animations instead of the default
        // ones.
        overridePendingTransition(R.anim.open_main, R.anim.close_next);
    }

    @Override
    public void onBackPressed() {
        // Set before super.onBackPressed(), which finishes the activity, so the caller sees
        // RESULT_CANCELED.
        setResult(RESULT_CANCELED);
        super.onBackPressed();
        overridePendingTransition(R.anim.open_main, R.anim.close_next);
    }
}
