/*
 * Loads a table of 19-short records and a text file of id, name and description triples from
 * /script/, then answers lookups by id. Getters find a record through indexOfRecord's linear scan
 * on column 0 and read one column; buildAnimation and computeTotalCost derive level-scaled steps
 * and costs from several columns.
 */
package unnamed;

/***
 * 脚本类
 *
 */
public final class ScriptData
{
  public final short[] data;
  private String[] descriptions;
  /**
   * Column offsets inside one 19-short record; colHits skips nine columns after colBase, so it is
   * 18, the last slot.
   */
  private int colId = 0;
  private int colValue = colId + 1;
  private int colLabel = colValue + 1;
  public int colFlag = this.colLabel + 1;
  private int colX = colFlag + 1;
  public int colActionKind = colX + 1;
  private int colTargets = colActionKind + 1;
  private int colDefenseIgnored = colTargets + 1;
  public int colType = colDefenseIgnored + 1;
  public int colBase = colType + 1;
  private int colHits = colBase + 9;
  public int recordSize = 19;
  /** Percent of the target's defense the skill ignores (column colDefenseIgnored). */
  public final int getDefenseIgnored(int id)
  {
    // The id must be in the table: an unknown id gives index -1 and the read falls outside the
    // array.
    return this.data[(indexOfRecord(id) * this.recordSize + this.colDefenseIgnored)];
  }
  private int textStride = 3;
  
  public ScriptData(String name)
  {
    // Both files share the script name; the text file adds _des.txt.
    this.data = Util.loadShorts("/script/" + name);
    this.descriptions = Util.loadLines("/script/" + name + "_des" + ".txt");
  }
  
  public final String getName(int id)
  {
    // Scans the triples in order and returns the first match's name, or the empty string when none
    // matches.
    for (int i = 0; i < this.descriptions.length / this.textStride; i++) {
      if (Integer.parseInt(this.descriptions[(i * this.textStride)]) == id) {
        return this.descriptions[(i * this.textStride + 1)];
      }
    }
    return "";
  }
  
  public final String getDescription(int id)
  {
    for (int i = 0; i < this.descriptions.length / this.textStride; i++) {
      if (Integer.parseInt(this.descriptions[(i * this.textStride)]) == id) {
        return this.descriptions[(i * this.textStride + 2)];
      }
    }
    return "";
  }
  
  public final int indexOfRecord(int id)
  {
    for (int i = 0; i < this.data.length / this.recordSize; i++) {
      if (this.data[(this.recordSize * i)] == id) {
        return i;
      }
    }
    return -1;
  }
  
  public final boolean isFlagged(int id)
  {
    // Reads column 2 (colLabel), not colFlag, and is true only for the value 1.
    if (this.data[(this.recordSize * indexOfRecord(id) + this.colLabel)] == 1) {
      return true;
    }
    return false;
  }
  
  public final int getValue(int id)
  {
    return this.data[(this.recordSize * indexOfRecord(id) + this.colValue)];
  }
  
  public final int getX(int id)
  {
    return this.data[(indexOfRecord(id) * this.recordSize + this.colX)];
  }
  
  public final int getTargets(int id)
  {
    return this.data[(indexOfRecord(id) * this.recordSize + this.colTargets)];
  }
  
  public final int getHits(int id)
  {
    return this.data[(indexOfRecord(id) * this.recordSize + this.colHits)];
  }
  
  public final CommandList buildAnimation(int id, int level)
  {
    CommandList list = new CommandList();
    int i = indexOfRecord(id);
    // A base kind of 1 takes the last value from colHits, any other kind from colBase+3; the third
    // value is colBase+1 plus colBase+2 times level, e.g. 10 + 5*3 = 25 at level 3.
    if (this.data[(i * this.recordSize + this.colBase)] == 1)
    {
      int[] step = new int[4];
      step[0] = 1;
      step[1] = 1;
      step[2] = (this.data[(i * this.recordSize + this.colBase + 1)] + this.data[(i * this.recordSize + this.colBase + 2)] * level);
      step[3] = this.data[(i * this.recordSize + this.colHits)];
      list.add(step);
    }
    else
    {
      int[] step = new int[4];
      step[0] = this.data[(i * this.recordSize + this.colBase)];
      step[1] = 1;
      step[2] = (this.data[(i * this.recordSize + this.colBase + 1)] + this.data[(i * this.recordSize + this.colBase + 2)] * level);
      step[3] = this.data[(i * this.recordSize + this.colBase + 3)];
      list.add(step);
    }
    // A second step exists only when colBase+4 holds 9; its last value is forced to 4 for kinds 1,
    // 3 and 4 and to 2 for kind 5, then raised by one, giving 5, 3, or the stored value plus one.
    if((this.data[(i * this.recordSize + this.colBase + 4)] == 9))
    {
      int[] step = new int[4];
      step[0] = this.data[(i * this.recordSize + this.colBase + 5)];
      step[1] = this.data[(i * this.recordSize + this.colBase + 6)];
      step[2] = (this.data[(i * this.recordSize + this.colBase + 7)] + this.data[(i * this.recordSize + this.colBase + 8)] * level);
      step[3] = this.data[(i * this.recordSize + this.colBase + 9)];
      switch (step[0])
      {
      case 1: 
      case 3: 
      case 4: 
        step[3] = 4;
        break;
      case 5: 
        step[3] = 2;
        break;
      default: 
        break;
      }
      step[3] += 1;
      list.add(step);
    }
    return list;
  }
  
  public final int getActionKind(int id)
  {
    return this.data[(indexOfRecord(id) * this.recordSize + this.colActionKind)];
  }
  
  public final int computeTotalCost(int base, int id, int level)
  {
    // Level 10 is the cap, so it costs nothing.
    if (level == 10) {
      return 0;
    }
    level++;
    // The factor starts at 12 plus base, with 25 more for action kind 5 and 15 more when getX is 0
    // and the base kind is 1.
    int i = 10 + (base + 2);
    if (this.data[(indexOfRecord(id) * this.recordSize + this.colActionKind)] == 5) {
      i += 25;
    }
    if ((getX(id) == 0) && (this.data[(indexOfRecord(id) * this.recordSize + this.colBase)] == 1)) {
      i += 15;
    }
    // Uses the raised level n: (n-1)(3n+6)n times the factor, over 10 with truncation; base 0 from
    // level 1 gives n=2 and 1*12*2*12/10 = 28.
    return (level - 1) * (level * 3 + 6) * level * i / 10;
  }
}
