/*
 * Holds one export in progress while NativeBridge keeps it between download calls: the MediaStore
 * row being written, its open output stream, and the sanitized file name. Equality and hash code
 * compare all three fields, and the stream is compared by its own equals.
 */
package app.bridge;

import android.net.Uri;

import java.io.OutputStream;
import java.util.Objects;

public final class PendingDownload {
  public final Uri uri;
  public final OutputStream stream;
  public final String fileName;

  public PendingDownload(Uri uri, OutputStream stream, String fileName) {
    this.uri = uri;
    this.stream = stream;
    this.fileName = fileName;
  }

  @Override
  public boolean equals(Object o) {
    if (o instanceof PendingDownload other) {
      return Objects.equals(uri, other.uri) && Objects.equals(stream, other.stream) && Objects.equals(fileName, other.fileName);
    }
    return false;
  }

  @Override
  public int hashCode() {
    return (Objects.hashCode(uri) * 31 + Objects.hashCode(stream)) * 31 + Objects.hashCode(fileName);
  }

  @Override
  public String toString() {
    return PendingDownload.class.getSimpleName() + "[uri=" + uri + ", stream=" + stream + ", fileName=" + fileName + "]";
  }
}
