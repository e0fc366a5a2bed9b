package ui;

public interface BehaviorFactory {
    /**
     * Returns a BehaviorFactory rather than void, so calls can be chained.
     */
    BehaviorFactory obtain();
    int getBehaviorId();
}
