/*
 * Unchecked exception carrying an integer error code, which HttpTask uses to pass its error codes
 * up through catch blocks.
 */
package com.tellenix.eldorado;

public class IGException extends RuntimeException
{
	private static final long serialVersionUID = 2505297415068201688L;

    int errorCode = 0;
    
    public IGException()
    {
        super();
    }
    
    public IGException(int error)
    {
        super("");
        this.errorCode = error;
    }
    
    public int getErrorCode()
    {
        return this.errorCode;    
    }
}
