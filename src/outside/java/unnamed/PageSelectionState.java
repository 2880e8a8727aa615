/*
 * Contract for a set of float weights, looked up by Position or by index, with selection flags, a
 * size, a scale, and clear and reset operations.
 */
package unnamed;

public interface PageSelectionState {
    Position getPointAt(int index);

    boolean isSelected(Position selector);

    float getWeight(Position selector);

    float getWeightAt(int index);

    float getWeightOr(Position selector, boolean isSelected);

    float getWeightIn(Bounds bounds, boolean flag);

    int size();

    void clear();

    void setScale(float scale);

    void setWeight(Position selector, float weight, boolean isSelected);

    void setWeightFor(Position pos, float weight);

    void reset();
}
