package unnamed;

/**
 *A single token.
 */
public class Token
{
  /** The type of the token. */
  public int type;

  /** The string representation of the token. */
  public String text;

  /** The next token in the stream. */
  public Token next;

  /**
   *Returns the string representation of the token.
   *
   *@return The string representation of the token.
   */
  public String toString()
  {
    // May be null if text was never set.
    return text;
  }

  /**
   *Returns a new Token object, by default.
   *
   *@param kind the type of the token.
   *
   *@return A Token object.
   */
  public final static Token create(int kind)
  {
     // Every kind yields a plain Token, and its type field is left at 0.
     switch(kind)
     {
       default : return new Token();
     }
  }
}
