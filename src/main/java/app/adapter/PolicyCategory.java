/*
 * Describes a policy list header with a key, a display title and a sort order. Ordering is by
 * order and then by title, while equality and hashing use the key alone.
 */
package app.adapter;

public class PolicyCategory implements Comparable<PolicyCategory> {
    public String key;
    public String title;
    public int order;

    public PolicyCategory() {
    }

    /**
     * The one name serves as both the key and the title.
     */
    public PolicyCategory(String categoryName, int order) {
        this.key = categoryName;
        this.title = categoryName;
        this.order = order;
    }
    
    @Override
    public int compareTo(PolicyCategory data) {
        // A null argument sorts before this category.
        if( data == null ) return 1;
        
        // Lower order sorts first, and ties fall back to title. For example, (1, B) precedes (2,
        // A), and (1, A) precedes (1, B).
        if( order == data.order ) {
            return title.compareTo(data.title);
        }
        return order - data.order;
    }

    @Override
    public boolean equals(Object object) {
        boolean equal = false;
        if (object != null && object instanceof PolicyCategory) {
            PolicyCategory that = (PolicyCategory) object;
            equal = this.key.equals(that.key);
        }

        return equal;
    }

    @Override
    public int hashCode() {
        return key != null ? key.hashCode() : 0;
    }
}
