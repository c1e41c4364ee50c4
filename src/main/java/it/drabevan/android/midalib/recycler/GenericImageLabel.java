package it.drabevan.android.midalib.recycler;

/**
 * Un'entità composta da 3 parti:
 * - uno slug
 * - una label
 * - l'id di una risorsa drawable, oppure un campo stringa.
 *
 */
public class GenericImageLabel {

  public final String slug;
  public final String label;
  public final int drawableR;
  public final String imagePath;

  public GenericImageLabel(final String slug, final String label, final int drawableR) {
    this.slug = slug;
    this.label = label;
    this.drawableR = drawableR;
    this.imagePath = null;
  }

  public GenericImageLabel(final String slug, final String label, final String imagePath) {
    this.slug = slug;
    this.label = label;
    this.imagePath = imagePath;
    // -1 marks the image-path variant, and isImagePath relies on it. A drawable id of -1 passed to
    // the other constructor would read as a path entry.
    this.drawableR = -1;
  }

  /**
   * Tests only the drawable marker, not whether imagePath is null.
   */
  public boolean isImagePath() { return (drawableR == -1); }

}
