window.YasyStore = {
  list() {
    try {
      return JSON.parse(localStorage.getItem('yasy-lessons')) || [];
    } catch (e) {
      return [];
    }
  },
  change(edit) {
    const lessons = this.list();
    edit(lessons);
    localStorage.setItem('yasy-lessons', JSON.stringify(lessons));
  },
  save(lesson) {
    this.change(lessons => lessons.push(lesson));
  },
  remove(index) {
    this.change(lessons => lessons.splice(index, 1));
  }
};
