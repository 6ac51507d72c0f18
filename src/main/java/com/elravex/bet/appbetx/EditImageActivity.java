/*
 * Crops an image passed through the static CadastroActivity.tempBitmap. The caller stores the
 * bitmap there and may ask for a square crop with the "square" extra. Saving writes the cropped
 * result back into the same field and returns RESULT_OK, while cancelling returns RESULT_CANCELED
 * and leaves the field as it was.
 */
package com.elravex.bet.appbetx;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import com.isseiaoki.simplecropview.CropImageView;
import com.elravex.bet.appbetx.classes.Helper;

public class EditImageActivity extends AppCompatActivity {



    CropImageView mCropView;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_image);
        setTitle("Recortar");

        if (getSupportActionBar() != null){
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
            Helper.setAppBarColor(getSupportActionBar(), getWindow());
        }

        mCropView = findViewById(R.id.cropImageView);

        mCropView.setImageBitmap(CadastroActivity.tempBitmap);

        Intent i = getIntent();
        // With "square" the frame is locked to a 1:1 ratio with a circle-square mode; without it
        // the frame can be sized freely.
        if(i.getBooleanExtra("square", false)) {
            mCropView.setCustomRatio(1,1);
            mCropView.setCropMode(CropImageView.CropMode.CIRCLE_SQUARE);
        } else {
            mCropView.setCropMode(CropImageView.CropMode.FREE);
        }

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item){
        if (item.getItemId() == android.R.id.home) {
            this.finish();
        }
        return super.onOptionsItemSelected(item);
    }
    public void salvar(View view) {
        // The crop overwrites the shared bitmap, so the caller reads the result from tempBitmap
        // instead of from an Intent.
        CadastroActivity.tempBitmap = mCropView.getCroppedBitmap();
        setResult(RESULT_OK);
        finish();
    }

    public void cancelar(View view) {
        setResult(RESULT_CANCELED);
        finish();
    }

    public void girar(View view) {
        mCropView.rotateImage(CropImageView.RotateDegrees.ROTATE_90D);
    }
}
