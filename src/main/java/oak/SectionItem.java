package oak;

/**
 * Interface for items contained in the list that are able to categorize themselves based on a section name.
 *
 */
public interface SectionItem {
    /**
     * The way this is separated into sections. Only items with the same section name inside the list will be grouped together.
     * @return The name of the current section
     */
    String getSection();
}
