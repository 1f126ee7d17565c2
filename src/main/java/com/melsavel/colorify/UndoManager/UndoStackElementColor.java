/*
 * An UndoStackElement that holds an x/y position and an OpenCV Scalar color, so the pair can be
 * pushed onto UndoManager's stack.
 */
package com.melsavel.colorify.UndoManager;

import org.opencv.core.Scalar;

public class UndoStackElementColor extends UndoStackElement
{
    public Scalar colorOfElement;
    public float xCoordinate;
    public float yCoordinate;

    public UndoStackElementColor(float xCoordinate, float yCoordinate, Scalar colorOfElement)
    {
        this.xCoordinate = xCoordinate;
        this.yCoordinate = yCoordinate;
        this.colorOfElement = colorOfElement;
    }
}
