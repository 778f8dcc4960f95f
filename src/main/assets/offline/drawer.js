(function () {
  const button = document.createElement('button');
  button.className = 'yasy-drawer-button';
  button.textContent = 'Lessons';
  const drawer = document.createElement('nav');
  drawer.className = 'yasy-drawer';
  drawer.hidden = true;
  button.onclick = () => {
    drawer.hidden = !drawer.hidden;
    drawer.textContent = YasyStore.list().length ? '' : 'No saved lessons.';
    YasyStore.list().forEach((lesson, index) => {
      const link = document.createElement('a');
      link.href = '/app/offline-yasy/#' + index;
      link.target = '_top';
      link.textContent = lesson.title;
      drawer.append(link);
    });
  };
  document.body.append(drawer, button);
})();
