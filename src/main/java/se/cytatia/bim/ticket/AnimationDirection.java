/*
 * Eight directions in 45-degree steps, each storing its angle as the negated degree count, so
 * MOVE_90_DEG returns -90 from getValue.
 */
package se.cytatia.bim.ticket;

/**
 * Animation direction in degrees
 */
public enum AnimationDirection {

    MOVE_0_DEG (0),
    MOVE_45_DEG (-45),
    MOVE_90_DEG (-90),
    MOVE_135_DEG (-135),
    MOVE_180_DEG (-180),
    MOVE_225_DEG (-225),
    MOVE_270_DEG (-270),
    MOVE_315_DEG (-315);

    private int value;

    AnimationDirection(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

}
