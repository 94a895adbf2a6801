/*
 * Translates numeric key codes from a custom keyboard into the punctuation or currency symbol they
 * type. The constructor builds a fixed table that getSymbol reads, and clear empties it so every
 * later lookup returns null.
 */
package com.alipay.android.app.ui.quickpay.keyboard;

import android.util.SparseArray;

public class SymbolMap
{
  /**
   * Keys are the int codes 9001 through 9034, each mapped to a one-character string; SparseArray
   * keeps the keys as plain ints.
   */
  private SparseArray symbols = new SparseArray();

  public SymbolMap()
  {
    this.symbols.put(9001, "~");
    this.symbols.put(9002, "!");
    this.symbols.put(9003, "#");
    this.symbols.put(9004, "$");
    this.symbols.put(9005, "%");
    this.symbols.put(9006, "^");
    this.symbols.put(9007, "&");
    this.symbols.put(9008, "*");
    this.symbols.put(9009, "(");
    this.symbols.put(9010, ")");
    this.symbols.put(9011, "_");
    this.symbols.put(9012, "{");
    this.symbols.put(9013, "}");
    this.symbols.put(9014, "|");
    this.symbols.put(9015, "\\");
    this.symbols.put(9016, ":");
    this.symbols.put(9017, "<");
    this.symbols.put(9018, ">");
    this.symbols.put(9019, "?");
    this.symbols.put(9020, ",");
    this.symbols.put(9021, ".");
    this.symbols.put(9022, "`");
    this.symbols.put(9023, "-");
    this.symbols.put(9024, "=");
    this.symbols.put(9025, "[");
    this.symbols.put(9026, "]");
    this.symbols.put(9027, "\"");
    this.symbols.put(9028, ";");
    this.symbols.put(9029, "'");
    this.symbols.put(9030, "/");
    this.symbols.put(9031, "@");
    this.symbols.put(9032, "+");
    this.symbols.put(9033, "¥");
    this.symbols.put(9034, "÷");
  }

  /**
   * Unboxes the code, so a null argument throws NullPointerException; a code outside the table,
   * e.g. 9035, returns null, while 9033 returns "¥".
   */
  public String getSymbol(Integer code)
  {
    return (String)this.symbols.get(code.intValue());
  }

  public void clear()
  {
    this.symbols.clear();
  }
}
