/*
 * Holds one picture entry as a database row, a JSON-mapped object and a Parcelable, with timestamp
 * as the row's unique key. The JSON mapper or the Parcelable creator fills the fields. Helpers
 * build image and page URLs from imgurId and timestamp. The storage helpers download the full
 * image and either set it as the wallpaper or write it to external storage under a name taken from
 * title.
 */
package com.cyrolia.anpod.model;

import android.app.WallpaperManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Select;
import com.squareup.picasso.Picasso;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;

/**
 * JSON properties with no matching member are skipped, so extra server fields do not fail the
 * parse.
 */
@Table(name = "Picture")
@JsonIgnoreProperties(ignoreUnknown = true)
public class Picture extends Model implements Parcelable {

    /**
     * Seconds since the epoch, since getNasaWebsiteURL multiplies by 1000 before formatting. The
     * unique column with REPLACE means saving another Picture with the same timestamp replaces the
     * stored row instead of failing, so overlapping pages can be saved again.
     */
    @Column(name = "timestamp", unique = true, onUniqueConflict = Column.ConflictAction.REPLACE)
    @JsonProperty("date")
    public long timestamp;

    @Column(name = "credit")
    @JsonProperty("credit")
    public String credit;

    @Column(name = "explanation")
    @JsonProperty("explanation")
    public String explanation;

    @Column(name = "imgurId")
    @JsonProperty("imgur_id")
    public String imgurId;

    @Column(name = "title")
    @JsonProperty("title")
    public String title;

    @Column(name = "videoUrl")
    @JsonProperty("video_url")
    public String videoUrl;

    public Picture() {
        super();
    }

    @Override
    public String toString() {
        return "Picture [id=" + getId() + ", timestamp=" + timestamp
                + ", credit=" + credit + ", explanation=" + explanation
                + ", imgurId=" + imgurId + ", title=" + title + ", videoUrl="
                + videoUrl + "]";
    }

    @Override
    public int hashCode() {
        // Uses only imgurId and timestamp, the same fields equals compares, so equal pictures hash
        // alike. For example, a null imgurId and timestamp 5 give 31 * 1 + 0 = 31, then 31 * 31 +
        // 5 = 966.
        final int prime = 31;
        int result = 1;
        result = prime * result + ((imgurId == null) ? 0 : imgurId.hashCode());
        // Folds the 64-bit timestamp into an int by XORing its high half onto its low half.
        result = prime * result + (int) (timestamp ^ (timestamp >>> 32));
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        Picture other = (Picture) obj;
        // Two null ids count as equal, so such pictures match on timestamp alone.
        if (imgurId == null) {
            if (other.imgurId != null)
                return false;
        } else if (!imgurId.equals(other.imgurId))
            return false;
        if (timestamp != other.timestamp)
            return false;
        return true;
    }

    /**
     * Each image URL is imgurId, an optional one-letter suffix and .jpg. The full image has no
     * suffix, and the variants below differ only in that letter.
     */
    public String getImageURL() {
        return "http://i.imgur.com/" + imgurId + ".jpg";
    }

    public String getLargeThumbnailImageURL() {
        return "http://i.imgur.com/" + imgurId + "l.jpg";
    }

    public String getSmallThumbnailImageURL() {
        return "http://i.imgur.com/" + imgurId + "t.jpg";
    }

    public String getMediumThumbnailImageURL() {
        return "http://i.imgur.com/" + imgurId + "m.jpg";
    }

    public String getHugeThumbnailImageURL() {
        return "http://i.imgur.com/" + imgurId + "h.jpg";
    }

    public String getNasaWebsiteURL() {
        // Six digits, two each for year, month and day, formatted in the device's default time
        // zone.
        DateFormat formatter = new SimpleDateFormat("yyMMdd");
        String formattedDate = formatter.format(new Date(timestamp * 1000));
        return "http://apod.nasa.gov/apod/ap" + formattedDate + ".html";
    }

    public void setAsWallpaper(Context context) throws IOException {
        WallpaperManager wm = WallpaperManager.getInstance(context);
        Bitmap bitmap;
        // Check if we have a pretty high resolution. If not, cheat
        // a little bit by using a lower-res image and scaling up.
        if (Math.min(wm.getDesiredMinimumHeight(),
                     wm.getDesiredMinimumWidth()) < 1000) {
            // Taken when the smaller desired dimension is below 1000, e.g. 800 by 1280 gives 800.
            // Picasso's get() blocks until the bitmap loads, and PictureService calls this from
            // its worker thread.
            bitmap = Picasso.with(context).load(getHugeThumbnailImageURL())
                    .get();
        } else {
            bitmap = Picasso.with(context).load(getImageURL()).get();
        }
        wm.setBitmap(bitmap);
    }

    /**
     * The full image is downloaded before storage is checked. A failed download or write, or storage
     * that can't be written, throws IOException, so callers can tell the file was not saved.
     */
    public void saveImage(Context context) throws IOException {
        Bitmap bitmap = Picasso.with(context).load(getImageURL()).get();

        boolean mExternalStorageAvailable = false;
        boolean mExternalStorageWriteable = false;
        String state = Environment.getExternalStorageState();

        // Only MEDIA_MOUNTED leaves both flags true. A read-only mount sets just the available
        // flag, so it still ends in the not-writable exception below.
        if(Environment.MEDIA_MOUNTED.equals(state)) {
            // We can read and write the media
            mExternalStorageAvailable = mExternalStorageWriteable = true;
        } else if(Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
            // We can only read the media
            mExternalStorageAvailable = true;
            mExternalStorageWriteable = false;
        } else {
            // Something else is wrong. It may be one of many other states, but all we need to know is we can neither read nor write
            mExternalStorageAvailable = mExternalStorageWriteable = false;
        }

        if (mExternalStorageAvailable && mExternalStorageWriteable) {
            Log.i(getClass().getSimpleName(), "SD card is writable");
            File file;
            FileOutputStream outStream = null;
            try {
                file = getImageFile();
                outStream = new FileOutputStream(file);
                BufferedOutputStream bos = new BufferedOutputStream(outStream);
                // JPEG at quality 90. The buffered stream is flushed and closed before the scan,
                // so the scanner sees the complete file.
                bitmap.compress(Bitmap.CompressFormat.JPEG, 90, bos);
                bos.flush();
                bos.close();

                // The media scanner indexes the new file as image/jpeg so gallery apps list it.
                // The null listener means no completion callback.
                MediaScannerConnection.scanFile(context,
                    new String[] { file.getPath() },
                    new String[] { "image/jpeg" }, null);
            } catch (Exception e) {
                e.printStackTrace();
                throw new IOException(e);
            } finally {
                // Closing again does no harm after bos closed it, and it releases the file when
                // compress or flush threw first.
                if (outStream != null) outStream.close();
            }
        } else {
            Log.i(getClass().getSimpleName(), "SD is not writable!");
            throw new IOException("SD is not writable!");
        }
    }

    public Uri getImageUri() {
        return Uri.fromFile(getImageFile());
    }

    public File getImageFile() {
        // All images share one APOD folder at the root of external storage. The mkdir result is
        // ignored because it is also false when the folder already exists.
        File savePath = new File(Environment.getExternalStorageDirectory().toString()
                + "/APOD");
        savePath.mkdir();
        File file = null;

        try {
            // URL-encoding escapes characters that would break the path, so a title of Moon &
            // Stars becomes Moon+%26+Stars.jpg.
            file = new File(savePath.toString()
                    + "/" + URLEncoder.encode(title, "UTF-8") + ".jpg");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return file;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // This write order must match the read order in CREATOR. Changing one without the other
        // misreads every later field.
        out.writeLong(timestamp);
        out.writeString(credit);
        out.writeString(explanation);
        out.writeString(imgurId);
        out.writeString(title);
        out.writeString(videoUrl);
    }

    public static final Parcelable.Creator<Picture> CREATOR = new Parcelable.Creator<Picture>() {
        public Picture createFromParcel(Parcel in) {
            long timestamp = in.readLong();
            // Always consume every written field so the parcel stays aligned
            String credit = in.readString();
            String explanation = in.readString();
            String imgurId = in.readString();
            String title = in.readString();
            String videoUrl = in.readString();

            // Check if the picture already exists in the DB
            Picture picture = new Select().from(Picture.class)
                    .where("timestamp == ?", timestamp)
                    .executeSingle();

            // A stored row with this timestamp wins: its database values and id are returned and
            // the parceled fields are dropped. Otherwise a new, unsaved Picture is built from the
            // parcel.
            if (picture == null) {
                picture = new Picture();
                picture.timestamp = timestamp;
                picture.credit = credit;
                picture.explanation = explanation;
                picture.imgurId = imgurId;
                picture.title = title;
                picture.videoUrl = videoUrl;
            }

            return picture;
        }

        public Picture[] newArray(int size) {
            return new Picture[size];
        }
    };
}
