// Stands in for the Xiaomi push SDK's Constants: the choice of its official servers (no server here).
package com.xiaomi.mipush.sdk;

public class Constants {
    public static void useOfficial() {
    }
}
