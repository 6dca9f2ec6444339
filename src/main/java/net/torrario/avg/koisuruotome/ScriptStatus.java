/*
 * Serializable holder for a script's trimmed name, a second trimmed name and an integer counter.
 */
package net.torrario.avg.koisuruotome;

import java.io.Serializable;

/**
 * スクリプトの名前とカウンタを保持するクラス.
 *
 */
class ScriptStatus implements Serializable {
  private static final long serialVersionUID = 1L;

  String name;
  String name2;
  int counter;
  public void setName(String n) {
    try{
      // Keeps the text between the last '/' and the last '.', e.g. "scr/intro.txt" gives "intro";
      // with no '.' or a '.' before the last '/', substring throws and n is kept whole.
      name = n.substring(n.lastIndexOf('/') + 1, n.lastIndexOf('.'));
    }catch(StringIndexOutOfBoundsException e){
      name = n;
    }
  }
  public String getName() { return name; }
  public void setName2(String n) {
    try{
      // Same trimming rule as setName.
      name2 = n.substring(n.lastIndexOf('/') + 1, n.lastIndexOf('.'));
    }catch(StringIndexOutOfBoundsException e){
      name2 = n;
    }
  }
  public String getName2() { return name2; }
  public void setCounter(int n) { counter = n; }
  public int getCounter() { return counter; }
}
