package stec.iws;

// Represents a delay

public class Delay {
    
    private static final String COPYRIGHT = 
    "Copyright (c) 1998-2001 Example Software. All rights reserved.";

    long startTime;
    int timeoutSeconds;  // relative from start
    long expiresAt;

    public Delay(int timeoutSeconds) {
        this.timeoutSeconds = timeoutSeconds;

        if (this.timeoutSeconds != -1) {
            startTime = System.currentTimeMillis();
            
            // cache absolute time
            
            expiresAt = startTime + this.timeoutSeconds * 1000;
        }
    }

    // returns number of seconds remaining, or -1 when there is no timeout.

    public int getSecondsRemaining() {
        int secondsRemaining;

        if (timeoutSeconds == -1)
            return -1;

        secondsRemaining = (int)((expiresAt - System.currentTimeMillis()) / 1000);

        // Clamped so an elapsed delay reports 0, never a negative count.
        if (secondsRemaining > 0)
            return secondsRemaining;

        return 0;
   }
}
