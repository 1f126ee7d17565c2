package com.melsavel.colorify.UndoManager;

public abstract class UndoStackElement
{
    // base class for footprints that user will leave while coloring the picture
}
