package images;

import android.net.Uri;

import java.util.Objects;

/**
 * Glide model of an image: the app's content URI for it, and the address the image is served
 * from. Two models are the same image only when both match, so a changed address loads again.
 */
public final class ImageSource {
    public final Uri uri;
    public final String url;

    public ImageSource(Uri uri, String url) {
        this.uri = uri;
        this.url = url;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof ImageSource)) return false;
        ImageSource other = (ImageSource) o;
        return Objects.equals(uri, other.uri) && Objects.equals(url, other.url);
    }

    @Override
    public int hashCode() {
        return Objects.hash(uri, url);
    }

    @Override
    public String toString() {
        return "ImageSource{" + uri + ", " + url + "}";
    }
}
