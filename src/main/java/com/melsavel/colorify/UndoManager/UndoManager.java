package com.melsavel.colorify.UndoManager;

public class UndoManager
{
    private static UndoManager ourInstance = new UndoManager();

    public static UndoManager getInstance()
    {
        return ourInstance;
    }

    private int capacity = 15; // capacity to which stack will grow

    private UndoStackElement[] stack = new UndoStackElement[capacity];

    private int topPointer = 0; // pointer to an element above the most upper element of the stack

    private UndoManager()
    {

    }

    // method to add elements at the top of the stack
    public void AddElement(UndoStackElement element)
    {
        // if current number of elements less than the capacity to which the stack is logically limited
        // we can add elements via usual way
        if (topPointer < capacity)
        {
            stack[topPointer] = element;

            // we update our topPointer to point to an element above the topmost one
            topPointer++;
        } else // if capacity is reached then we have to shift in the stack and add element to the upper free location in there
        {
            // shift in the stack
            for ( int i = 0; i < capacity - 1; i++)
            {
                stack[i] = stack[i + 1];
            }

            stack[topPointer - 1] = element;
        }
    }

    public int CountElements()
    {
        // if stack is empty then size will be zero
        if (topPointer == 0)
        {
            return 0;
        }

        // if stack is not empty then size of the stack is the value of the top pointer
        return topPointer;
    }


    public UndoStackElement getLastElement()
    {
        // nothing to retrieve from an empty stack
        if (topPointer == 0)
        {
            return null;
        }

        // if topPointer already points past the last slot (i.e. the stack is full), there is no
        // location above the top to clear; otherwise the location the topPointer points to is set to null

        if ( topPointer != capacity) {
            stack[topPointer] = null;
        }

        // then retrieve the element
        return stack[--topPointer];
    }

    public void reset()
    {
        stack = new UndoStackElement[capacity];

        topPointer = 0;
    }
}
