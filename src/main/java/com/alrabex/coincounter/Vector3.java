/*
 * Plain mutable holder for three public double coordinates, with no behavior.
 */
package com.alrabex.coincounter;

public class Vector3 {
    public double xPos;
    public double yPos;
    public double zPos;
}
